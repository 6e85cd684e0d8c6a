/*
 * Renders the end-of-round summary and the sort-log screens in Jetpack Compose, reading everything
 * from LandaLinUiState and sending user actions to LandaLinViewModel. SummaryScreen holds the
 * review selection in three remembered values: the group being reviewed, the selected stableId,
 * and a counter that is bumped whenever the filmstrip should scroll to the selection. It passes
 * them down to SummaryReviewDialog and ReviewFilmstrip, which report picks back through callbacks.
 * Both screens record the root bounds of key widgets into a snapshot map under string ids, and
 * TutorialOverlay matches those ids against each TutorialStep targetId. The log screen fills a
 * LazyColumn from state.sortLog with a totals row followed by either timeline rows or an empty
 * state.
 */
package com.landalin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import com.landalin.app.data.MediaAsset
import com.landalin.app.data.SortLogEntry
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

// Tutorial step definitions used on the summary and log screens.
private val summaryCountsTutorialStep = TutorialStep(
    targetId = "summary.counts",
    title = "先核对这一轮",
    detail = "删除、收藏和跳过都还只是本轮计数。",
)

/**
 * Added to the tutorial only when state.canResumeSorting is true, the same condition that draws
 * the resume button registering "summary.resume".
 */
private val summaryResumeTutorialStep = TutorialStep(
    targetId = "summary.resume",
    title = "还没看完可以返回",
    detail = "返回后会停在刚才那张照片，已经做出的删除、收藏和跳过决定都不会丢失。",
)

/**
 * Added only when a pending list is non-empty, which is also the only case in which the review
 * section registering "summary.review" is drawn.
 */
private val summaryReviewTutorialStep = TutorialStep(
    targetId = "summary.review",
    title = "逐张查看或快速浏览",
    detail = "点缩略图进入大图，左右滑逐张查看；拖动底部胶片带可快速浏览大量照片，也能把当前项改为保留。",
)

/**
 * Points at the Box around the finalize button, which exists only before the current batch is
 * finalized.
 */
private val summaryFinalizeTutorialStep = TutorialStep(
    targetId = "summary.finalize",
    title = "最后统一确认",
    detail = "收藏和移入系统回收站会按 Android 规则依次确认；全部成功后才清零并写入本机记录。",
)

/**
 * Used in both the finalized and the unfinalized step lists; the log button it targets is always
 * drawn.
 */
private val summaryLogTutorialStep = TutorialStep(
    targetId = "summary.log",
    title = "整理结果留在这里",
    detail = "只记录时间和数量，不保存照片信息，也不会上传。",
)

/**
 * Composes the summary screen for the current round: stat counts, review strips for pending trash
 * and favorites, resume, finalize and log buttons, plus the review dialog, confirm dialog and
 * tutorial overlay layered over them.
 */
@Composable
fun SummaryScreen(
    state: LandaLinUiState,
    viewModel: LandaLinViewModel,
    onOpenLog: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so that the first-run check and the overlay use the same store instance for the
    // life of this screen.
    val tutorialProgress = remember { TutorialProgressStore(context) }
    val feedbackPreferences = remember { FeedbackPreferences(context) }
    val feedback = remember { FeedbackEngine(context) }
    // Keyed on the remembered engine, so release runs once, when the screen leaves composition.
    DisposableEffect(feedback) { onDispose { feedback.release() } }
    // Filled by the onGloballyPositioned modifiers below with bounds in root coordinates. Because
    // it is a snapshot map, the overlay recomposes when a target moves or first appears.
    val tutorialTargets = remember { mutableStateMapOf<String, Rect>() }
    var showTutorial by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // Seeded from the finalized flag, so opening the screen on a round that is already finalized
    // does not replay the completion feedback. Only a later false-to-true change plays it.
    var playedCompletion by remember { mutableStateOf(state.hasFinalizedCurrentBatch) }
    var reviewGroup by remember { mutableStateOf<SummaryReviewGroup?>(null) }
    var reviewAssetId by remember { mutableStateOf<String?>(null) }
    // The value carries no meaning of its own. Each increment changes the centerRequest key of the
    // filmstrip's scroll effect and restarts it, even when the selected id stays the same.
    var reviewCenterRequest by remember { mutableLongStateOf(0L) }

    // Re-read from state on every recomposition, so an asset passed to viewModel.keep drops out of
    // this list once the state updates.
    val reviewAssets: List<MediaAsset> = when (reviewGroup) {
        SummaryReviewGroup.Trash -> state.pendingTrash
        SummaryReviewGroup.Favorite -> state.pendingFavorites
        null -> emptyList()
    }
    // Serves as an effect key. List equality compares contents, so a rebuilt list with the same
    // ids in the same order does not restart the effect.
    val reviewAssetIds = reviewAssets.map { it.stableId }

    // 复核列表变化时：清空后关闭复核，当前选中项消失时改选第一张。
    LaunchedEffect(reviewGroup, reviewAssetIds) {
        // Keeping the last asset in the group empties the list, and clearing the group here closes
        // the dialog.
        if (reviewGroup != null && reviewAssets.isEmpty()) {
            reviewGroup = null
        }
        // A null id also counts as not in the list. For example, with ids [a, b, c] and a removed
        // or null selection, a is selected and the filmstrip is asked to centre it.
        if (reviewAssets.isNotEmpty() && reviewAssetId !in reviewAssetIds) {
            reviewAssetId = reviewAssets.first().stableId
            reviewCenterRequest += 1L
        }
    }

    // Enabled only when nothing is layered on top. While the review dialog is open, back reaches
    // the Dialog's onDismissRequest instead.
    BackHandler(
        enabled = state.canResumeSorting && reviewGroup == null && !showConfirm && !showTutorial,
        onBack = viewModel::resumeSorting,
    )

    // Runs once per entry into composition, so the tutorial opens automatically only when the
    // store says this page should be presented.
    LaunchedEffect(Unit) {
        if (tutorialProgress.shouldPresent(TutorialPage.Summary)) {
            showTutorial = true
        }
    }

    // Restarts each time the flag changes. playedCompletion ensures at most one completion sound
    // or haptic per screen instance.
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

    // Black full-screen backdrop. The content column is centred, capped at 680dp wide, and scrolls
    // vertically.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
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
                // Uses the same condition as the resume button and the BackHandler, so all three
                // routes to resumeSorting appear together.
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

            // Registers "summary.counts". After finalization the first tutorial step points here
            // as well.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { tutorialTargets["summary.counts"] = it.boundsInRoot() },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The first two counts are the sizes of the pending lists. The third comes from
                // state.skipCount, which has no list behind it.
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

            // Shown only before finalization and when at least one pending list has items. That
            // matches the condition for adding summaryReviewTutorialStep.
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
                        // The strip hands back a tapped index. getOrNull turns an out-of-range
                        // index into a null id, which the effect above then replaces with the
                        // first asset.
                        SummaryReviewStrip("待删除", state.pendingTrash, LandaLinRed, viewModel) { index ->
                            reviewGroup = SummaryReviewGroup.Trash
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

            // After finalization the only action is continueAfterFinalization, and the line above
            // it reports whether a log entry was written.
            if (state.hasFinalizedCurrentBatch) {
                Text(
                    if (state.lastFinalizationCreatedLog) "结果已保存到本机整理记录" else "本轮已完成，未产生整理记录",
                    color = Color.White.copy(alpha = 0.54f),
                    fontSize = 14.sp,
                )
                PrimaryButton("继续整理", Icons.Default.PlayArrow, onClick = viewModel::continueAfterFinalization)
            } else {
                // Same action as the header back arrow. It registers "summary.resume" only while
                // it is drawn.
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
                // The Box carries the positioning modifier, so the "summary.finalize" bounds are
                // those of this full-width wrapper.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { tutorialTargets["summary.finalize"] = it.boundsInRoot() },
                ) {
                    // Disabled while isWorking. A tap only opens the confirm dialog, and
                    // finalizeRound is called from that dialog's confirm button.
                    PrimaryButton(
                        if (state.isWorking) "正在等待系统确认…" else "完成本轮整理",
                        Icons.Default.CheckCircle,
                        !state.isWorking,
                        onClick = { showConfirm = true },
                    )
                }
            }

            // Always drawn, so the "summary.log" target exists in every state.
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
            // A finalized round gets two steps. Otherwise between three and five steps are built,
            // depending on whether resume is possible and whether anything is pending.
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
                    if (state.canResumeSorting) add(summaryResumeTutorialStep)
                    if (state.pendingTrash.isNotEmpty() || state.pendingFavorites.isNotEmpty()) {
                        add(summaryReviewTutorialStep)
                    }
                    add(summaryFinalizeTutorialStep)
                    add(summaryLogTutorialStep)
                }
            }
            // Receives the live target map. Closing only hides the overlay here, and any progress
            // recording is left to TutorialOverlay with the store.
            TutorialOverlay(TutorialPage.Summary, steps, tutorialTargets, tutorialProgress) { showTutorial = false }
        }
    }

    // The non-empty check also protects SummaryReviewDialog, which indexes the list directly.
    if (reviewGroup != null && reviewAssets.isNotEmpty()) {
        SummaryReviewDialog(
            if (reviewGroup == SummaryReviewGroup.Trash) "待删除复核" else "待收藏复核",
            reviewAssets,
            reviewAssetId,
            reviewCenterRequest,
            viewModel,
            { asset, center ->
                reviewAssetId = asset.stableId
                // Only filmstrip taps pass true. Hand-scroll centring, swipes and Prev/Next pass
                // false, so they move the selection without bumping the scroll counter.
                if (center) reviewCenterRequest += 1L
            },
            { asset ->
                // 先算出移除后应选中的下一张，再把当前这张改为保留。
                val fallback = ReviewNavigation.fallbackAfterRemoval(reviewAssetIds, asset.stableId)
                // Moves the asset out of its pending list. The effect above closes the dialog if
                // that list becomes empty.
                viewModel.keep(asset)
                reviewAssetId = fallback
                reviewCenterRequest += 1L
            },
            { reviewGroup = null },
        )
    }

    // Confirming closes the dialog before calling finalizeRound. Dismissing or cancelling only
    // closes it.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    viewModel.finalizeRound()
                }) {
                    // The label and the body text below both switch on whether any asset is
                    // pending deletion.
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

// Full-screen review dialog: shows one asset at a time with a top bar, the photo or video,
// a filmstrip and previous, keep and next buttons.
@Composable
private fun SummaryReviewDialog(
    title: String,
    filteredAssets: List<MediaAsset>,
    stableId: String?,
    centerRequest: Long,
    model: LandaLinViewModel,
    onSelect: (MediaAsset, Boolean) -> Unit,
    onKeep: (MediaAsset) -> Unit,
    onDismiss: () -> Unit
) {
    // Ids in display order, used for the lookup and as the prefetch key.
    val ids = filteredAssets.map { it.stableId }
    // ReviewNavigation.indexForId maps the selected id, possibly null, to a position. The next
    // line indexes the list with it directly, so the list must not be empty.
    val index = ReviewNavigation.indexForId(ids, stableId)
    val asset = filteredAssets[index]
    // Out-of-range targets are ignored through getOrNull, so stepping before the first or past the
    // last asset does nothing.
    fun selectIndex(targetIndex: Int, force: Boolean = false) {
        filteredAssets.getOrNull(targetIndex)?.let {
            onSelect(it, force)
        }
    }
    // Re-runs on every change of the shown asset or the list, passing the full list and the
    // current position to prefetchReview.
    LaunchedEffect(asset.stableId, ids) {
        model.prefetchReview(filteredAssets, index)
    }
    // Disabling the platform default width and decorFitsSystemWindows lets the dialog cover the
    // whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) {
        // The safeDrawing insets keep the bars and buttons clear of the system bars and cutouts
        // that the dialog now draws under.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, null, tint = Color.White) }
                Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Spacer(Modifier.weight(1f))
                // One-based position, so index 0 of five assets reads "1 / 5".
                Text("${index + 1} / ${filteredAssets.size}", color = Color.White.copy(alpha = .62f), fontSize = 13.sp)
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Keying on stableId discards the previous viewer's internal state, such as zoom
                // or playback, instead of reusing it for the next asset.
                key(asset.stableId) {
                    if (asset.isVideo) {
                        InlineVideo(asset, model.imageLoader)
                    } else {
                        // Swipe callbacks are null at either end of the list, so ZoomablePhoto
                        // gets no handler in the direction where no neighbour exists.
                        ZoomablePhoto(
                            asset = asset,
                            viewModel = model,
                            onSwipePrevious = if (index > 0) {
                                { selectIndex(index - 1) }
                            } else null,
                            onSwipeNext = if (index < filteredAssets.lastIndex) {
                                { selectIndex(index + 1) }
                            } else null,
                        )
                    }
                }
            }
            // onCentered comes from hand scrolling and passes false. onTap passes true so the
            // strip also scrolls to the tapped thumbnail.
            ReviewFilmstrip(
                assets = filteredAssets,
                selectedId = asset.stableId,
                centerRequest = centerRequest,
                viewModel = model,
                onCentered = { reviewIndex -> selectIndex(reviewIndex, false) },
                onTap = { reviewIndex -> selectIndex(reviewIndex, true) }
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Prev and Next step through selectIndex with force false, and each is disabled at
                // its end of the list.
                TextButton(
                    onClick = { selectIndex(index - 1) },
                    enabled = index > 0,
                    modifier = Modifier.width(72.dp)
                ) { Text("Prev") }
                // Hands the shown asset to onKeep. The caller picks the next selection and removes
                // this asset from the pending list.
                Button(
                    onClick = { onKeep(asset) },
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LandaLinYellow,
                        contentColor = Color.Black
                    )
                ) { Text("Keep") }
                TextButton(
                    onClick = { selectIndex(index + 1) },
                    enabled = index < filteredAssets.lastIndex,
                    modifier = Modifier.width(72.dp)
                ) { Text("Next") }
            }
        }
    }
}

// Review selection helper and the review filmstrip composable, which centres and scrolls the thumbnail strip.
private fun selectReviewDialogIndex(
    items: List<MediaAsset>,
    selectViewerAsset: (asset: MediaAsset, syncReviewMedia: Boolean) -> Unit,
    idx: Int,
    syncReviewMedia: Boolean = true,
) {
    // Index lookups outside the list are dropped without calling the callback. syncReviewMedia
    // defaults to true unless the caller passes false.
    items.getOrNull(idx)?.let { selectViewerAsset(it, syncReviewMedia) }
}

/**
 * Horizontal strip of review thumbnails. It scrolls to the selected one when asked through
 * centerRequest, and while the user drags it, it reports the thumbnail nearest the centre.
 */
@Composable
private fun ReviewFilmstrip(
    assets: List<MediaAsset>,
    selectedId: String,
    centerRequest: Long,
    viewModel: LandaLinViewModel,
    onCentered: (Int) -> Unit,
    onTap: (Int) -> Unit,
) {
    val listState = rememberLazyListState()
    // Shared between the scroll effect and the centre tracker, so scrolling driven by code is not
    // reported back as a user selection.
    val programmaticScroll = remember { mutableStateOf(false) }
    val stableIds = assets.map { it.stableId }
    // Index of the selected thumbnail, found the same way the dialog finds its own index.
    val selectedIndex = ReviewNavigation.indexForId(stableIds, selectedId)

    // Reports the thumbnail closest to the centre while the user scrolls by hand.
    LaunchedEffect(listState, stableIds) {
        // snapshotFlow re-evaluates whenever layoutInfo, isScrollInProgress or the flag changes. A
        // null result means "not a hand scroll" and is filtered out.
        snapshotFlow {
            val layout = listState.layoutInfo
            if (!listState.isScrollInProgress || programmaticScroll.value) return@snapshotFlow null
            // Given each visible item's index, offset and size plus the viewport bounds,
            // ReviewNavigation.closestToCenter picks the index to report.
            ReviewNavigation.closestToCenter(
                layout.visibleItemsInfo.map { FilmstripItem(it.index, it.offset, it.size) },
                layout.viewportStartOffset,
                layout.viewportEndOffset,
            )
        }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { centeredIdx -> onCentered(centeredIdx) }
    }

    BoxWithConstraints(Modifier.fillMaxWidth().height(88.dp)) {
        // Side padding that lets the first and last 64.dp thumbnail sit in the centre.
        val rowCenterPad = ((maxWidth - 64.dp) / 2).coerceAtLeast(0.dp)

        // Restarts when the counter is bumped or the id list changes. ReviewScrollEffect builds a
        // block that is invoked with this effect's coroutine scope.
        LaunchedEffect(centerRequest, stableIds) {
            ReviewScrollEffect(
                assets = assets,
                listState = listState,
                selectedIndex = selectedIndex,
                programmaticScroll = programmaticScroll,
            )(this)
        }

        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = rowCenterPad),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed by stableId, so keeping an asset removes its thumbnail without rebinding its
            // neighbours' state to the wrong asset.
            itemsIndexed(
                assets,
                key = { _, item -> item.stableId },
            ) { index, _ ->
                ReviewItemContent(
                    items = assets,
                    selectedId = selectedId,
                    viewModel = viewModel,
                    onTap = onTap,
                )(this, index)
            }
        }
    }
}

/**
 * Plain read and write accessors over boolean MutableState holders. Each pair reads or sets value
 * and nothing more.
 */
private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagOne(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Non-null readers for the review group, the id and the counter, matching the non-null setters at
 * the end of the file.
 */
private fun readReviewGroup(state: MutableState<SummaryReviewGroup>): SummaryReviewGroup = state.value
private fun readReviewId(state: MutableState<String>): String = state.value
private fun readReviewCount(state: MutableLongState): Long = state.longValue
/**
 * Selects pendingTrash[index] in the trash group and bumps the counter. Unlike the inline handler,
 * index must lie within pendingTrash or the list access throws.
 */
private fun trashPendingAt(
    ui: LandaLinUiState,
    group: MutableState<SummaryReviewGroup>,
    id: MutableState<String>,
    reviewCount: MutableLongState,
    index: Int,
) {
    setReviewGroup(group, SummaryReviewGroup.Trash)
    setReviewId(id, ui.pendingTrash[index].stableId)
    setReviewCount(reviewCount, readReviewCount(reviewCount) + 1L)
}
/**
 * Same steps as trashPendingAt for the favorites list, with the same requirement that index lies
 * within pendingFavorites.
 */
private fun favoritePendingAt(
    ui: LandaLinUiState,
    group: MutableState<SummaryReviewGroup>,
    id: MutableState<String>,
    reviewCount: MutableLongState,
    index: Int,
) {
    setReviewGroup(group, SummaryReviewGroup.Favorite)
    setReviewId(id, ui.pendingFavorites[index].stableId)
    setReviewCount(reviewCount, readReviewCount(reviewCount) + 1L)
}
/**
 * One labelled row per pending group. The header shows the title and item count, and the items are
 * keyed by stableId with each index handed to onReview through SummaryReviewStripItem.
 */
@Composable
private fun SummaryReviewStrip(
    title: String,
    items: List<MediaAsset>,
    accent: Color,
    viewModel: LandaLinViewModel,
    onReview: (Int) -> Unit,
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "$title · ${items.size}",
            color = accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(items, key = { _, asset -> asset.stableId }) { index, asset ->
                SummaryReviewStripItem(items, index, accent, onReview, context, viewModel, title)
            }
        }
    }
}

/**
 * A 64 by 76dp thumbnail tile. The current asset gets a 3dp yellow border, and every other one
 * gets a thin faint border and a dark veil.
 */
@Composable
internal fun ReviewFilmstripThumbnail(
    asset: MediaAsset,
    isCurrent: Boolean,
    model: LandaLinViewModel,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(9.dp)
    // Clipping before clickable keeps the touch ripple inside the rounded shape.
    Box(
        modifier = Modifier
            .size(64.dp, 76.dp)
            .clip(shape)
            .clickable(onClick = onClick)
            .border(
                width = if (isCurrent) 3.dp else 1.dp,
                color = if (isCurrent) LandaLinYellow else Color.White.copy(alpha = 0.18f),
                shape = shape
            ),
        contentAlignment = Alignment.Center
    ) {
        // Decodes at 160 by 200 pixels. The memory cache key depends only on stableId, so any
        // request using the same key reuses one cached bitmap.
        val request = ImageRequest.Builder(context)
            .data(asset.uri)
            .apply {
                // Videos show their first frame as the thumbnail
                if (asset.isVideo) videoFrameMillis(0L)
            }
            .size(160, 200)
            .memoryCacheKey("review.thumb.${asset.stableId}")
            .build()
        AsyncImage(
            model = request,
            contentDescription = if (isCurrent) "当前照片" else "复核缩略图",
            imageLoader = model.imageLoader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Videos get a play icon drawn over their frame thumbnail.
        if (asset.isVideo) {
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = "视频",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }
        // Dim every thumbnail except the current one
        if (!isCurrent) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f)))
        }
    }
}

/**
 * One stat card. The caller passes a weight modifier so the three cards share the row width
 * equally.
 */
@Composable
private fun SummaryStat(value: Int, label: String, icon: ImageVector, tint: Color, modifier: Modifier) {
    Column(
        modifier
            .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(23.dp), tint = tint)
        Text(value.toString(), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.White.copy(alpha = 0.60f), fontSize = 11.sp)
    }
}

// Log screen: header with back and tutorial buttons, the scrollable log list,
// and the tutorial overlay.
@Composable
fun SortLogScreen(state: LandaLinUiState, onBack: () -> Unit) {
    // Composes the log screen: a header with back and help buttons, the log list, and the log
    // tutorial. The store is remembered like the one on the summary screen.
    val context = LocalContext.current
    val tutorialStore = remember { TutorialProgressStore(context) }
    // Filled by the totals row and by the timeline rows or the empty state, through the list
    // builder below.
    val tutorialTargets = remember { mutableStateMapOf<String, Rect>() }
    var isTutorialVisible by remember { mutableStateOf(false) }
    // Opens the tutorial automatically once per entry into composition, and only when the store
    // reports the log page is due.
    LaunchedEffect(Unit) {
        if (tutorialStore.shouldPresent(TutorialPage.Log)) {
            isTutorialVisible = true
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            modifier = Modifier.align(Alignment.Center).widthIn(max = 680.dp).fillMaxSize()
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onClick = onBack)
                Spacer(Modifier.weight(1f))
                Text("整理记录", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                TutorialHelpButton { isTutorialVisible = true }
            }
            // The column takes the full remaining height, and its children come from buildLogList,
            // which receives this LazyListScope.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                buildLogList(state, tutorialTargets, this)
            }
        }

        if (isTutorialVisible) {
            // Two steps targeting "log.totals" and "log.timeline". Which composable registers the
            // timeline target depends on whether the log is empty.
            TutorialOverlay(
                page = TutorialPage.Log,
                steps = listOf(
                    TutorialStep(
                        "log.totals",
                        "这是这台设备上的累计结果",
                        "只统计已经成功完成的删除和收藏。"
                    ),
                    TutorialStep(
                        "log.timeline",
                        "每次处理都会留下一行",
                        "记录只有时间和数量，不包含跳过数，也没有任何照片信息。"
                    )
                ),
                targetBounds = tutorialTargets,
                progressStore = tutorialStore,
                onClose = { isTutorialVisible = false }
            )
        }
    }
}

/**
 * Adds items to the given scope instead of running as a composable. The item lambdas only compose
 * when the LazyColumn lays them out.
 */
private fun buildLogList(state: LandaLinUiState, targets: SnapshotStateMap<String, Rect>, scope: LazyListScope) {
    // The totals row registers the "log.totals" target.
    val totals = SortTotalsItem(targets, state)
    // SortTotalsItem returns content that is invoked with the item scope.
    scope.item { totals(this) }
    // The heading and the rows exist only when the log has entries; an empty log shows the empty
    // state, which registers "log.timeline" in their place.
    if (state.sortLog.isNotEmpty()) {
        scope.item {
            Text(
                "操作时间线",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp),
                textAlign = TextAlign.Start
            )
        }
        // One row-content object is built per call and shared by all rows, each rendered by its
        // index.
        val rows = SortLogItemContent(state.sortLog, targets)
        // Items are added by count. The key and content-type factories are built over the same
        // sortLog list, so they resolve the same entry for each index.
        scope.items(
            state.sortLog.size,
            SortLogItemKey(SortLogEntryId, state.sortLog),
            SortLogItemContentType(SortLogDefaultContentType, state.sortLog),
        ) { index -> with(rows) { Content(index) } }
    } else {
        // Shown in place of the heading and rows, and given the target map so the timeline step
        // still has a target.
        val empty = SortLogEmptyState(targets)
        scope.item { with(empty) { Content() } }
    }
}

/**
 * A private overload with different parameters, selected by its signature. It shows the last
 * finalized counts and continue and share actions.
 */
@Composable
private fun SummaryScreen(
    state: LandaLinUiState,
    onGoSorted: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Widths of 600dp or more count as wide. Both branches place the same two weighted cards in
    // one Row.
    val isWide = LocalConfiguration.current.screenWidthDp >= 600

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(8.dp))

        // ── 完成庆祝 ──────────────────────────────────────
        Column(
            modifier           = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text          = "🎉",
                fontSize      = 54.sp,
            )
            Text(
                text       = "处理完成",
                color      = Color.White,
                fontSize   = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text      = "本轮已将\"待删除\"移入回收站，\"已喜欢\"分类保存。",
                color     = Color.White.copy(alpha = 0.5f),
                fontSize  = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
        }

        // ── 统计卡片网格 ──────────────────────────────────
        if (isWide) {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Counts from the last finalization, not from the pending lists.
                TotalCard(
                    count    = state.lastFinalizedDeletedCount,
                    label    = "移入回收站",
                    icon     = Icons.Default.RestoreFromTrash,
                    tint     = LandaLinRed,
                    modifier = Modifier.weight(1f),
                )
                TotalCard(
                    count    = state.lastFinalizedFavoritedCount,
                    label    = "保存到喜欢",
                    icon     = Icons.Default.Favorite,
                    tint     = LandaLinYellow,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier              = Modifier.fillMaxWidth(),
            ) {
                TotalCard(
                    count    = state.lastFinalizedDeletedCount,
                    label    = "移入回收站",
                    icon     = Icons.Default.RestoreFromTrash,
                    tint     = LandaLinRed,
                    modifier = Modifier.weight(1f),
                )
                TotalCard(
                    count    = state.lastFinalizedFavoritedCount,
                    label    = "保存到喜欢",
                    icon     = Icons.Default.Favorite,
                    tint     = LandaLinYellow,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // ── 操作按钮 ──────────────────────────────────────
        Button(
            onClick  = onGoSorted,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor = LandaLinRed,
                contentColor   = Color.White,
            ),
            shape = RoundedCornerShape(14.dp),
        ) {
            Icon(Icons.Default.Check, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("继续整理", fontWeight = FontWeight.Bold)
        }

        TextButton(
            onClick  = onShare,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.Share, null, Modifier.size(16.dp), tint = Color.White.copy(0.5f))
            Spacer(Modifier.width(6.dp))
            Text("导出报告", color = Color.White.copy(0.5f), fontSize = 14.sp)
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Builds the log list into the given LazyListScope. The hint always comes first and the 24dp
 * spacer always comes last. An empty log shows a single SortLogEmptyState item, and only that item receives
 * localRowUi.
 */
private fun sortLogItems(state: LandaLinUiState, localRowUi: SnapshotStateMap<String, Rect>, lazyColumn: LazyListScope) {
    // Each entry is keyed by entry.id, and the row animates its placement over 200ms when entries
    // are added or removed.
    lazyColumn.item { LogHint() }
    if (state.sortLog.isEmpty()) {
        lazyColumn.item { with(SortLogEmptyState(localRowUi)) { Content() } }
    } else {
        lazyColumn.items(state.sortLog, key = { it.id }) { entry ->
            LogRow(entry = entry, modifier = Modifier.animateItem(tween(200)))
        }
    }
    // Trailing space keeps the last row from ending flush with the bottom edge.
    lazyColumn.item { Spacer(Modifier.height(24.dp)) }
}

@Composable
private fun LogHint() {
    Text(
        text       = "🔍  此处仅显示本轮最近 50 条\"删除\"和\"喜欢\"操作。更早的记录已在状态面板中汇总。",
        color      = Color.White.copy(alpha = 0.35f),
        fontSize   = 11.sp,
        lineHeight = 17.sp,
        modifier   = Modifier.padding(horizontal = 2.dp),
    )
}

/**
 * A larger stat card that shows an icon, the count and a label, stacked from the top.
 */
@Composable
internal fun TotalCard(
    count: Int,
    label: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(23.dp), tint)
        Text(
            text       = "$count",
            color      = Color.White,
            fontSize   = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

/**
 * One log line: the formatted processing time, a fixed caption, and pills with the deleted and
 * favorited counts.
 */
@Composable
internal fun LogRow(
    entry: SortLogEntry,
    modifier: Modifier,
) {
    // Keyed on the timestamp, so the formatter runs only when the entry's time changes. Dates use
    // the long style and times the short style in the Simplified Chinese locale, in the default
    // time zone.
    val timeText = remember(entry.processedAtMillis) {
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.SIMPLIFIED_CHINESE)
            .format(Date(entry.processedAtMillis))
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.055f), RoundedCornerShape(16.dp))
            .padding(15.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text       = timeText,
                color      = Color.White.copy(alpha = 0.88f),
                fontSize   = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text     = "本轮整理已完成",
                color    = Color.White.copy(alpha = 0.38f),
                fontSize = 11.sp,
            )
        }
        // Each pill shows its count as given, including zero.
        CountPill(entry.deletedCount, Icons.Default.RestoreFromTrash, LandaLinRed)
        CountPill(entry.favoritedCount, Icons.Default.Favorite, LandaLinYellow)
    }
}

/**
 * A small rounded badge that uses a 10% alpha tint of the colour behind the icon and number.
 */
@Composable
private fun CountPill(count: Int, icon: ImageVector, color: Color) {
    Row(
        modifier = Modifier
            .background(color.copy(alpha = 0.10f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = color)
        Text(count.toString(), color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Non-null setters used by trashPendingAt and favoritePendingAt. Each one assigns the holder's
 * value and does nothing else.
 */
private fun setReviewGroup(state: MutableState<SummaryReviewGroup>, value: SummaryReviewGroup) { state.value = value }
private fun setReviewId(state: MutableState<String>, value: String) { state.value = value }
private fun setReviewCount(state: MutableLongState, value: Long) { state.longValue = value }
