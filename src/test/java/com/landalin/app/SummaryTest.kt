package com.landalin.app

import com.landalin.app.data.SortLogStore
import com.landalin.app.ui.TutorialPage
import com.landalin.app.ui.TutorialProgressStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SummaryTest : AppTest() {
    @Test
    fun theReviewDialogStepsThroughAndKeepsAnItem() {
        repeat(3) { media("$it.png") }
        launch()
        click("删除")
        click("删除")
        click("结束整理")
        click("待删除 缩略图")
        assertShows("待删除复核", "2 / 2")
        click("Prev")
        assertShows("1 / 2")
        click("Next")
        assertShows("2 / 2")
        val kept = state.pendingTrash[1]
        click("Keep")
        assertShows("1 / 1")
        assertFalse(kept in state.pendingTrash)
    }

    @Test
    fun whenEverythingWasReviewedARestartBeginsANewCycle() {
        repeat(2) { media("$it.png") }
        launch()
        click("跳过")
        click("跳过")
        click("完成本轮整理")
        click("确认")
        assertShows("本轮已完成，未产生整理记录")
        click("继续整理")
        assertShows("这些照片都整理过了")
        click("重新开始整理")
        assertShows("0 / 2")
    }

    @Test
    fun theLogShowsTheTotalsAndEachRound() {
        media("a.png")
        val store = SortLogStore(RuntimeEnvironment.getApplication().getSharedPreferences("landalin", 0))
        store.record(store.record(emptyList(), deletedCount = 2, favoritedCount = 1), deletedCount = 3, favoritedCount = 0)
        launch()
        click("更多")
        click("整理记录")
        assertShows("整理记录", "累计删除", "5", "累计收藏", "1", "操作时间线")
        assertEquals(2, texts().count { it == "本轮整理已完成" })
        click("返回")
        assertShows("0 / 1")
    }

    @Test
    fun aTutorialShowsOnTheFirstVisitOnlyAndItsHelpButtonOpensIt() {
        media("a.png")
        launch(tutorialsSeen = false)
        assertShows("这里是本轮进度")
        click("退出教学")
        restart()
        assertFalse("这里是本轮进度" in texts())
        assertFalse(TutorialProgressStore(activity).shouldPresent(TutorialPage.Home))
        click("?")
        assertShows("这里是本轮进度")
    }
}
