package com.landalin.app.ui

// Tutorial step definitions used on the summary and log screens.
private val summaryCountsTutorialStep = TutorialStep(
    id = "summary.counts",
    title = "先核对这一轮",
    body = "删除、收藏和跳过都还只是本轮计数。",
)

private val summaryResumeTutorialStep = TutorialStep(
    id = "summary.resume",
    title = "还没看完可以返回",
    body = "返回后会停在刚才那张照片，已经做出的删除、收藏和跳过决定都不会丢失。",
)

private val summaryReviewTutorialStep = TutorialStep(
    id = "summary.review",
    title = "逐张查看或快速浏览",
    body = "点缩略图进入大图，左右滑逐张查看；拖动底部胶片带可快速浏览大量照片，也能把当前项改为保留。",
)

/**
 * This text says collecting and trashing are confirmed first and counts clear only after all
 * succeed; update it if that order changes.
 */
private val summaryFinalizeTutorialStep = TutorialStep(
    id = "summary.finalize",
    title = "最后统一确认",
    body = "收藏和移入系统回收站会按 Android 规则依次确认；全部成功后才清零并写入本机记录。",
)

/**
 * This text says only time and counts are logged.
 */
private val summaryLogTutorialStep = TutorialStep(
    id = "summary.log",
    title = "整理结果留在这里",
    body = "只记录时间和数量，不保存照片信息，也不会上传。",
)
