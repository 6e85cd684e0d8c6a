package com.landalin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landalin.app.data.MediaAsset

@Composable
fun SummaryScreen(
    state: LandaLinUiState,
    viewModel: LandaLinViewModel,
    onOpenLog: () -> Unit,
) {
    val context = LocalContext.current
    val tutorialProgress = remember { TutorialProgressStore(context) }
    val feedbackPreferences = remember { FeedbackPreferences(context) }
    val feedback = remember { FeedbackEngine(context) }
    // Keys here must match the target ids used by the tutorial steps. Bounds are in root
    // coordinates and are refreshed on every layout pass.
    val tutorialTargets = remember { mutableStateMapOf<String, Rect>() }
    var showTutorial by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // Seeded from the current state so that opening this screen on an already finished batch never
    // replays the completion feedback. It is reset only when the composable leaves composition.
    var playedCompletion by remember { mutableStateOf(state.hasFinalizedCurrentBatch) }
    var reviewGroup by remember { mutableStateOf<SummaryReviewGroup?>(null) }
    var reviewAssetId by remember { mutableStateOf<String?>(null) }
    // A counter, not a flag. Each increment asks the dialog to re-center, even when the selected
    // asset is unchanged, because the new value always differs from the last one.
    var reviewCenterRequest by remember { mutableLongStateOf(0L) }

    // Derived from live state on each recomposition, so when assets are kept elsewhere the open
    // review list shrinks with them.
    val reviewAssets: List<MediaAsset> = when (reviewGroup) {
        SummaryReviewGroup.Trash -> state.pendingTrash
        SummaryReviewGroup.Favorite -> state.pendingFavorites
        null -> emptyList()
    }
    val reviewAssetIds = reviewAssets.map { it.stableId }

    // 复核列表变化时：清空后关闭复核，当前选中项消失时改选第一张。
    LaunchedEffect(reviewGroup, reviewAssetIds) {
        // Closes the review once the last asset leaves the list, for example after every item is
        // switched to keep.
        if (reviewGroup != null && reviewAssets.isEmpty()) {
            reviewGroup = null
        }
        // Also covers a null id, such as when getOrNull was out of range or the fallback was null:
        // the first asset is selected and centered.
        if (reviewAssets.isNotEmpty() && reviewAssetId !in reviewAssetIds) {
            reviewAssetId = reviewAssets.first().stableId
            reviewCenterRequest += 1L
        }
    }

    // Active only when nothing is layered on top, so that back closes an open review, confirm
    // dialog or tutorial instead of leaving the screen.
    BackHandler(
        enabled = state.canResumeSorting && reviewGroup == null && !showConfirm && !showTutorial,
        onBack = viewModel::resumeSorting,
    )

    // Keyed on Unit, so it checks once each time the screen enters composition. Pressing the help
    // button can still reopen the tutorial.
    LaunchedEffect(Unit) {
        if (tutorialProgress.shouldPresent(TutorialPage.Summary)) {
            showTutorial = true
        }
    }

    // Keyed on the flag, so it runs again when finalization completes while this screen is
    // showing. The guard limits it to one play.
    LaunchedEffect(state.hasFinalizedCurrentBatch) {
        if (state.hasFinalizedCurrentBatch && !playedCompletion) {
            playedCompletion = true
            feedback.play(
                FeedbackEvent.RoundComplete,
                feedbackPreferences.soundEnabled,
                feedbackPreferences.hapticsEnabled,
            )
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The column is capped at 680dp and centered, so wide screens get a narrow readable column
        // rather than stretched controls.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 680.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (state.canResumeSorting) {
                    IconButton(onClick = viewModel::resumeSorting) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                    }
                }
                Text(
                    "整理小结",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                TutorialHelpButton(onClick = { showTutorial = true })
            }

            Icon(Icons.Default.CheckCircle, null, Modifier.size(54.dp), tint = LandaLinGreen)
            Text(
                if (state.hasFinalizedCurrentBatch) "本轮已完成" else "整理小结",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { tutorialTargets["summary.counts"] = it.boundsInRoot() },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SummaryStat(
                    state.pendingTrash.size, "待删除", Icons.Default.RestoreFromTrash, LandaLinRed,
                    Modifier.weight(1f),
                )
                SummaryStat(
                    state.pendingFavorites.size, "待收藏", Icons.Default.Favorite, LandaLinYellow,
                    Modifier.weight(1f),
                )
                SummaryStat(
                    state.skipCount, "跳过保留", Icons.AutoMirrored.Filled.ArrowForward, LandaLinGray,
                    Modifier.weight(1f),
                )
            }

            if (!state.hasFinalizedCurrentBatch &&
                (state.pendingTrash.isNotEmpty() || state.pendingFavorites.isNotEmpty())
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { tutorialTargets["summary.review"] = it.boundsInRoot() },
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        "点开逐张看，拖动胶片带可快速浏览；不想处理时可改为保留",
                        color = Color.White.copy(alpha = 0.58f),
                        fontSize = 13.sp,
                    )
                    if (state.pendingTrash.isNotEmpty()) {
                        SummaryReviewStrip("待删除", state.pendingTrash, LandaLinRed, viewModel) { index ->
                            reviewGroup = SummaryReviewGroup.Trash
                            // An out-of-range index gives a null id. The effect above then falls
                            // back to the first asset.
                            reviewAssetId = state.pendingTrash.getOrNull(index)?.stableId
                            reviewCenterRequest += 1L
                        }
                    }
                    if (state.pendingFavorites.isNotEmpty()) {
                        SummaryReviewStrip("待收藏", state.pendingFavorites, LandaLinYellow, viewModel) { index ->
                            reviewGroup = SummaryReviewGroup.Favorite
                            reviewAssetId = state.pendingFavorites.getOrNull(index)?.stableId
                            reviewCenterRequest += 1L
                        }
                    }
                }
            }

            if (state.hasFinalizedCurrentBatch) {
                Text(
                    if (state.lastFinalizationCreatedLog) "结果已保存到本机整理记录" else "本轮已完成，未产生整理记录",
                    color = Color.White.copy(alpha = 0.54f),
                    fontSize = 14.sp,
                )
                PrimaryButton("继续整理", Icons.Default.PlayArrow, onClick = viewModel::continueAfterFinalization)
            } else {
                if (state.canResumeSorting) {
                    Button(
                        onClick = viewModel::resumeSorting,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .onGloballyPositioned { tutorialTargets["summary.resume"] = it.boundsInRoot() },
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White.copy(alpha = 0.1f),
                            contentColor = Color.White,
                        ),
                    ) {
                        Text("继续整理")
                    }
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { tutorialTargets["summary.finalize"] = it.boundsInRoot() },
                ) {
                    // Disabled while a system confirmation is pending, so a second finalize cannot
                    // start over the first.
                    PrimaryButton(
                        if (state.isWorking) "正在等待系统确认…" else "完成本轮整理",
                        Icons.Default.CheckCircle,
                        !state.isWorking,
                        onClick = { showConfirm = true },
                    )
                }
            }

            Button(
                onClick = onOpenLog,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .onGloballyPositioned { tutorialTargets["summary.log"] = it.boundsInRoot() },
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.08f),
                    contentColor = Color.White.copy(alpha = 0.78f),
                ),
            ) {
                Text("查看整理记录")
            }
        }

        if (showTutorial) {
            // Steps list only the targets that are composed in this state. Once finalized, the
            // resume, review and finalize blocks are not shown, so only counts and log remain.
            val steps = if (state.hasFinalizedCurrentBatch) {
                listOf(
                    TutorialStep(
                        "summary.counts",
                        "这一轮已经完成",
                        "本轮计数已经清零，可以继续整理下一批照片。",
                    ),
                    summaryLogTutorialStep,
                )
            } else {
                buildList {
                    add(summaryCountsTutorialStep)
                    // Added under the same conditions as the blocks they point at, so no step
                    // refers to a target that has no bounds.
                    if (state.canResumeSorting) add(summaryResumeTutorialStep)
                    if (state.pendingTrash.isNotEmpty() || state.pendingFavorites.isNotEmpty()) {
                        add(summaryReviewTutorialStep)
                    }
                    add(summaryFinalizeTutorialStep)
                    add(summaryLogTutorialStep)
                }
            }
            TutorialOverlay(TutorialPage.Summary, steps, tutorialTargets, tutorialProgress) { showTutorial = false }
        }
    }

    // The isNotEmpty check keeps the dialog from opening with an empty list in the frame before
    // the effect clears reviewGroup.
    if (reviewGroup != null && reviewAssets.isNotEmpty()) {
        SummaryReviewDialog(
            if (reviewGroup == SummaryReviewGroup.Trash) "待删除复核" else "待收藏复核",
            reviewAssets,
            reviewAssetId,
            reviewCenterRequest,
            viewModel,
            { asset, center ->
                reviewAssetId = asset.stableId
                // The selection follows every change, but the dialog re-centers only when asked
                // to.
                if (center) reviewCenterRequest += 1L
            },
            { asset ->
                // 先算出移除后应选中的下一张，再把当前这张改为保留。
                val fallback = ReviewNavigation.fallbackAfterRemoval(reviewAssetIds, asset.stableId)
                viewModel.keep(asset)
                // If the fallback is not in the updated list, the effect above replaces it with
                // the first asset.
                reviewAssetId = fallback
                reviewCenterRequest += 1L
            },
            { reviewGroup = null },
        )
    }

    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    viewModel.finalizeRound()
                }) {
                    // The wording changes only when trash is pending. Finalizing with favorites
                    // alone deletes nothing.
                    Text(if (state.pendingTrash.isEmpty()) "确认" else "确认删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("取消") }
            },
            title = { Text("完成本轮整理？") },
            text = {
                Text(
                    if (state.pendingTrash.isEmpty()) {
                        "确认后会统一完成收藏，并结束本轮计数。"
                    } else {
                        "Android 将分别显示系统收藏和删除确认。全部操作成功后才会写入本机整理记录。"
                    },
                )
            },
        )
    }
}
