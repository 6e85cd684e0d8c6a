/*
 * Shows one media item large, with a strip of nearby items below it, and lets the user switch
 * between them or pick several to mark for deletion. TimelineScreen holds the screen state: the
 * current item, a neighbour list loaded once per initial item, select mode with the selected
 * stable ids, a short-lived toast, and tutorial visibility. Each region writes its on-screen
 * bounds into a map that the tutorial overlay reads. Photos go to ZoomablePhoto, which keeps its
 * own per-asset scale and pan and handles pinch, drag and double-tap; videos go to InlineVideo.
 * TimelineThumb draws each strip cell, and timelineScreenAction applies a deletion mark through
 * shared MutableState holders.
 */
package com.landalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import com.landalin.app.data.MediaAsset
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// 时间线页：大图查看当前照片，下方胶片条切换前后照片。

@Composable
fun TimelineScreen(
    initialAsset: MediaAsset,
    viewModel: LandaLinViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered without a key, so the same store both decides the automatic showing and is handed
    // to the overlay.
    val store = remember { TutorialProgressStore(context) }
    // Not keyed, so only thumbnail taps change the shown item after the first composition; a later
    // different initialAsset does not replace it here.
    var current by remember { mutableStateOf(initialAsset) }
    // The "标记删除" click (TimelineActionLambda) takes these four states themselves.
    val listState = remember { mutableStateOf<List<MediaAsset>>(emptyList()) }
    // Delegating to the holder means this local var and the holder passed to the delete action
    // always read and write the same value.
    var list by listState
    // Stays false until the neighbour list has loaded, and gates the help button below.
    var ready by remember { mutableStateOf(false) }
    val selectModeState = remember { mutableStateOf(false) }
    var selectMode by selectModeState
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selected by selectedState
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState
    var showTutorial by remember { mutableStateOf(false) }
    // A state map, so the overlay recomposes when any region's bounds change; its keys match the
    // target ids used in the tutorial steps.
    val tutorialTargets = remember { mutableStateMapOf<String, Rect>() }

    // Keyed by the initial item's stable id, so a new id reloads the list. The tutorial check runs
    // after the load, so the filmstrip step can be decided with the real list size.
    LaunchedEffect(initialAsset.stableId) {
        list = viewModel.neighbors(initialAsset)
        ready = true
        if (store.shouldPresent(TutorialPage.Timeline)) showTutorial = true
    }
    // Keyed by the toast text, so each new message restarts the 2.2 s timer. When toast becomes
    // null the effect relaunches and does nothing. Setting the same text again while it is still
    // showing does not change the key and does not extend the timer.
    LaunchedEffect(toast) { if (toast != null) { delay(2200); toast = null } }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            Modifier.align(Alignment.Center).widthIn(max = 880.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // header
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .onGloballyPositioned { tutorialTargets["timeline.header"] = it.boundsInRoot() },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("时间线", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onClick = onBack)
                    Spacer(Modifier.weight(1f))
                    // Taps before the neighbour load finishes are ignored.
                    TutorialHelpButton(onClick = { if (ready) showTutorial = true })
                    // Leaving select mode here keeps the selected ids, so re-entering shows the
                    // earlier picks; only the delete action clears them.
                    TextButton(onClick = { selectMode = !selectMode }) {
                        if (selectMode) Text("完成", color = LandaLinYellow, fontWeight = FontWeight.SemiBold)
                        else {
                            Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), LandaLinYellow)
                            Spacer(Modifier.width(4.dp))
                            Text("选择", color = LandaLinYellow, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // Re-formatted only when the shown item changes, as a long date with a short time
                // in Simplified Chinese.
                val dateLabel = remember(current.stableId) {
                    DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.SIMPLIFIED_CHINESE)
                        .format(Date(current.takenAtMillis))
                }
                Text(
                    "$dateLabel ${if (selectMode) "· 点选后统一标记删除" else "· 前后照片在下方"}",
                    color = Color.White.copy(alpha = 0.48f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // main
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onGloballyPositioned { tutorialTargets["timeline.photo"] = it.boundsInRoot() },
                contentAlignment = Alignment.Center,
            ) {
                // Videos autoplay and get no zoom handling; photos go through ZoomablePhoto
                // without swipe callbacks.
                if (current.isVideo) {
                    InlineVideo(current, viewModel.imageLoader, autoPlay = true)
                } else {
                    ZoomablePhoto(current, viewModel)
                }
            }

            if (selectMode) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The label carries the count and the click is disabled while nothing is
                    // picked, so this button never triggers the action with an empty selection.
                    Text(
                        if (selected.isEmpty()) "标记删除" else "标记删除 ${selected.size} 张",
                        modifier = Modifier
                            .background(if (selected.isEmpty()) Color.Gray.copy(alpha = 0.4f) else LandaLinRed, CircleShape)
                            .clickable(
                                enabled = selected.isNotEmpty(),
                                onClick = TimelineActionLambda(viewModel, listState, selectedState, toastState, selectModeState),
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // 胶片条
            if (list.size > 1) {
                // Shown only with more than one item, since a single item has nothing to switch
                // to. The tutorial drops its filmstrip step under the same condition.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(104.dp)
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .onGloballyPositioned { tutorialTargets["timeline.filmstrip"] = it.boundsInRoot() },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // In select mode a tap toggles the thumb's id in the set; otherwise it makes
                    // that item current. For example, {a} with a tap on a gives {}, and a further
                    // tap on b gives {b}.
                    list.forEach { neighbor ->
                        TimelineThumb(
                            asset = neighbor,
                            isCurrent = neighbor.stableId == current.stableId,
                            isSelected = neighbor.stableId in selected,
                            selectMode = selectMode,
                            viewModel = viewModel,
                            onClick = {
                                if (selectMode) selected = if (neighbor.stableId in selected) selected - neighbor.stableId else selected + neighbor.stableId
                                else current = neighbor
                            },
                        )
                    }
                }
            }
        }

        // Drawn after the column inside the Box, so it sits on top of the content near the top
        // edge.
        toast?.let {
            Text(
                it,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 70.dp)
                    .background(Color.Black.copy(alpha = 0.78f), CircleShape)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        if (showTutorial) {
            // Rebuilt on each recomposition while the tutorial is showing. The filmstrip step is
            // added only when the strip exists, so the overlay is never pointed at a region that
            // is not drawn.
            val steps = buildList {
                add(TutorialStep("timeline.photo", "这里可以查看细节", "照片可以双击或双指缩放；视频使用画面中的播放控件。左上角返回整理主页。"))
                if (list.size > 1) add(TutorialStep("timeline.filmstrip", "沿着拍摄时间前后看看", "点底部任意缩略图，就能切换到它附近的照片。"))
                add(TutorialStep("timeline.header", "需要时可以批量选择", "点右上角“选择”，从时间线中勾选多张并标记待删除。"))
            }
            TutorialOverlay(
                page = TutorialPage.Timeline,
                steps = steps,
                targetBounds = tutorialTargets,
                progressStore = store,
                onClose = { showTutorial = false },
            )
        }
    }
}

/**
 * The "标记删除" click: marks the selected neighbours, shows a toast and leaves select mode.
 */
internal fun timelineScreenAction(
    viewModel: LandaLinViewModel,
    list: MutableState<List<MediaAsset>>,
    selected: MutableState<Set<String>>,
    toast: MutableState<String?>,
    selectMode: MutableState<Boolean>,
) {
    // Filtering the list, not the set, drops any selected id missing from the current list and
    // keeps list order. The count in the toast can therefore be lower than the button's count.
    val picked = list.value.filter { it.stableId in selected.value }
    viewModel.markForDeletion(picked)
    toast.value = "已标记删除 ${picked.size} 张，回到汇总页执行"
    // Clearing the selection and leaving select mode also removes the button row, because that row
    // is only composed in select mode.
    selected.value = emptySet(); selectMode.value = false // 回汇总执行
}

/**
 * Shows one photo with pinch zoom, pan while zoomed, a swipe to neighbours at fit scale, and a
 * double-tap toggle between fit and 2.6x; scale and pan reset whenever the asset changes.
 */
@Composable
fun ZoomablePhoto(
    asset: MediaAsset,
    viewModel: LandaLinViewModel,
    onSwipePrevious: (() -> Unit)? = null,
    onSwipeNext: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Keyed by stable id, so every new asset starts at fit scale with zero offset.
    var scale by remember(asset.stableId) { mutableFloatStateOf(1f) }
    var offset by remember(asset.stableId) { mutableStateOf(Offset.Zero) }
    // A separate cache key keeps the full-size decode apart from the filmstrip thumbnails.
    fun decode(max: Int) = ImageRequest.Builder(context)
        .data(asset.uri)
        .size(max, (max * 1.25f).toInt())
        .memoryCacheKey("review.full.${asset.stableId}")
        .build()

    // Keying on the stable id rebuilds the image subtree per asset. decode(1600) asks for at most
    // 1600 by 2000 px under its own memory cache key.
    key(asset.stableId) {
        AsyncImage(
            model = decode(1600),
            contentDescription = "照片预览",
            imageLoader = viewModel.imageLoader,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // graphicsLayer scales about the centre by default, which is why the pan
                    // limits in insideEdges are symmetric.
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                }
                .pointerInput(asset.stableId) {
                    // 双指缩放
                    awaitEachGesture {
                        // requireUnconsumed = false lets the pinch loop start even if another
                        // detector already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Only events with two or more pointers zoom, so one-finger moves are
                            // left to the drag detector. calculateZoom is the ratio of pointer
                            // spread: spreading fingers 10% at scale 2 gives 2.2, and pinching in
                            // at scale 1 stays at 1.
                            if (event.changes.size > 1) {
                                // Scale stays at fit or above, and the pan is pulled back inside
                                // the new scale's edges (to the centre at fit).
                                scale = (scale * event.calculateZoom()).coerceAtLeast(1f)
                                // size here is the pointer-input area in pixels, the same box the
                                // layer scales.
                                offset = offset.insideEdges(size, scale)
                                // Consuming the changes lets handlers that check consumption skip
                                // this pinch movement.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                }
                .pointerInput(asset.stableId, scale, onSwipePrevious, onSwipeNext) {
                    // This block is keyed on scale, so it restarts with a fresh tracker and a zero
                    // totalDrag each time the scale changes.
                    val velocityTracker = VelocityTracker()
                    var totalDrag = Offset.Zero
                    detectDragGestures(
                        onDragStart = {
                            totalDrag = Offset.Zero
                            velocityTracker.resetTracking()
                        },
                        onDragEnd = {
                            if (scale <= 1.005f) {
                                // The velocity is in px/s, and 0.18 s of it is added to project
                                // where the fling would land. For example, a 60 px drag at 1000
                                // px/s projects to 240 px. A result of -1 means previous, 1 means
                                // next, and any other value does nothing.
                                val velocity = velocityTracker.calculateVelocity()
                                when (
                                    ReviewNavigation.resolvePageSwipe(
                                        translationX = totalDrag.x,
                                        translationY = totalDrag.y,
                                        projectedX = totalDrag.x + velocity.x * 0.18f,
                                        projectedY = totalDrag.y + velocity.y * 0.18f,
                                        density = density,
                                    )
                                ) {
                                    -1 -> onSwipePrevious?.invoke()
                                    // Both callbacks are null when called from TimelineScreen, so
                                    // swipes there do not change the photo.
                                    1 -> onSwipeNext?.invoke()
                                }
                            }
                        },
                        onDragCancel = {},
                        onDrag = { change, drag ->
                            change.consume()
                            velocityTracker.addPosition(
                                change.uptimeMillis,
                                change.position,
                            )
                            if (scale > 1.005f) {
                                // When zoomed, a drag pans and is clamped to the edges. At fit
                                // (within a 1.005 tolerance) it only accumulates into totalDrag
                                // for the swipe decision at drag end.
                                offset = (offset + drag).insideEdges(size, scale)
                            } else {
                                totalDrag += drag
                            }
                        },
                    )
                }
                .pointerInput(asset.stableId) {
                    // Above 1.01 a double tap returns to fit and centre. Otherwise it jumps to
                    // 2.6x and keeps the offset, which clamping holds at zero while at fit.
                    detectTapGestures(onDoubleTap = {
                        if (scale > 1.01f) {
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            scale = 2.6f
                        }
                    })
                },
        )
    }
}

/**
 * At scale s the content spills over the box by size × (s − 1), half on each side. Width 1000 at
 * 2.6x gives maxX 800, so x = 900 clamps to 800; at s = 1 both limits are 0 and the offset is
 * forced to the centre.
 */
private fun Offset.insideEdges(size: IntSize, scale: Float): Offset {
    val maxX = size.width * (scale - 1f) / 2f
    val maxY = size.height * (scale - 1f) / 2f
    return Offset(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
}

@Composable
private fun TimelineThumb(
    asset: MediaAsset,
    isCurrent: Boolean,
    isSelected: Boolean,
    selectMode: Boolean,
    viewModel: LandaLinViewModel,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Red for selected takes precedence over yellow for current, so a selected current item shows
    // red.
    val borderColor = if (isSelected) LandaLinRed else if (isCurrent) LandaLinYellow else Color.White.copy(alpha = 0.15f)
    Box(
        Modifier
            .size(64.dp, 88.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .border(if (isSelected || isCurrent) 2.5f.dp else 0.5f.dp, borderColor, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Video thumbnails decode the frame at 0 ms. The 160 by 220 request has no custom cache
        // key, so it stays apart from the full-size decode's review.full key.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(asset.uri)
                .apply { if (asset.isVideo) videoFrameMillis(0) }
                .size(160, 220)
                .build(),
            imageLoader = viewModel.imageLoader,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The play icon only marks videos; the click is the same as for photos.
        if (asset.isVideo) Icon(Icons.Filled.PlayArrow, null, Modifier.size(20.dp), Color.White)
        if (selectMode) {
            // The dimming layer is lighter on selected cells so picked items stand out under the
            // check icon.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (isSelected) 0.35f else 0.55f)))
            Icon(
                if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                null,
                Modifier.size(23.dp),
                if (isSelected) LandaLinRed else Color.White.copy(alpha = 0.8f),
            )
        }
    }
}
