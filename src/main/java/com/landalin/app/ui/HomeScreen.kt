/*
 * Renders the main sorting screen and chooses, from the UI state, whether to show loading, the
 * summary, an exhausted-cycle notice, an empty library or the live card stack. In the sorting
 * layout, bottom buttons don't act directly: each tap builds a numbered CardActionCommand that
 * CardStack consumes, and CardStack reports back through onActionFeedback for sound and haptics
 * and through onCommit to model.decide. Header, card area and buttons each write their root bounds
 * into a shared map keyed by the same strings as homeTutorialSteps, which TutorialOverlay reads to
 * find its targets. Sizes come from homeLayoutMetrics, recomputed from the available width and
 * height.
 */
package com.landalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landalin.app.data.MediaAsset
import com.landalin.app.data.SwipeAction

/**
 * Tutorial pages in display order; the first argument of each step must equal a key that
 * SortingScreen writes into tutorialTargets, otherwise that step has no bounds to look up. The
 * second and third steps share "home.card", so the same card area is targeted twice, once for
 * gestures and once for the photo-versus-video controls.
 */
private val homeTutorialSteps = listOf(
    TutorialStep(
        "home.progress",
        "这里是本轮进度",
        "上面是已经看过的数量，下面分别是待删除和待收藏。"
    ),
    TutorialStep(
        "home.card",
        "在原比例下用手势整理",
        "左滑删除，右滑跳过，上滑收藏；下滑不做决定。放大后单指只会在照片或视频内部平移，不会误触整理。"
    ),
    TutorialStep(
        "home.card",
        "照片和视频的操作不同",
        "照片轻点进入时间线；视频用播放键播放或暂停，并可拖动进度。两者都能双指缩放、双击恢复原比例。"
    ),
    TutorialStep(
        "home.trash",
        "先标记删除",
        "这里不会立刻删除照片，要到整理小结里统一确认。"
    ),
    TutorialStep(
        "home.favorite",
        "留下真正喜欢的",
        "收藏也会先记下来，在整理小结里和删除一起完成。"
    ),
    TutorialStep(
        "home.skip",
        "暂时不处理",
        "跳过只会翻到下一张，不会改动这张照片。"
    ),
    TutorialStep(
        "home.undo",
        "刚才选错了可以撤销",
        "撤回上一张的标记，并把那张照片带回来。"
    ),
    TutorialStep(
        "home.finish",
        "随时查看整理小结",
        "提前进入时可以返回同一张照片继续整理；真正看完后再统一检查并确认。"
    ),
    TutorialStep(
        "home.more",
        "低频功能放在这里",
        "“包含视频”只重排当前项目之后的队列；音效和震动可以分别开关，这里也能查看本机整理记录。"
    )
)

/**
 * Entry point for the home route; the error dialog sits outside the when block, so it can appear
 * over whichever screen is chosen below, and both dismissing it and pressing its button call
 * clearError.
 */
@Composable
fun HomeScreen(
    state: LandaLinUiState,
    viewModel: LandaLinViewModel,
    onOpenTimeline: (MediaAsset) -> Unit,
    onOpenLog: () -> Unit,
) {
    state.error?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            confirmButton = { TextButton(onClick = viewModel::clearError) { Text("好") } },
            title = { Text("提示") },
            text = { Text(message) }
        )
    }
    when {
        // Branch order is the precedence: loading or not-yet-started wins over everything, the
        // summary wins over the exhausted and empty cases, and exhaustion is tested before an
        // empty asset list, so a state flagged both exhausted and empty shows the restart screen,
        // not the reload screen.
        state.isLoading || !state.hasStarted -> LoadingScreen()
        state.shouldShowSummary -> SummaryScreen(state, viewModel, onOpenLog)
        state.isReviewCycleExhausted -> ReviewCycleExhaustedScreen(onRestart = viewModel::restartReviewCycle)
        state.assets.isEmpty() -> EmptyLibraryScreen(onReload = viewModel::start)
        else -> SortingScreen(state, viewModel, onOpenTimeline, onOpenLog)
    }
}

/**
 * Shown once the review cycle is used up; its only action hands control to the restart callback,
 * which HomeScreen wires to restartReviewCycle.
 */
@Composable
private fun ReviewCycleExhaustedScreen(onRestart: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(56.dp), tint = LandaLinGreen)
        Spacer(Modifier.height(18.dp))
        Text("这些照片都整理过了", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            "新加入相册的照片仍会自动进入待整理队列。\n需要从头再看一遍时，可以主动重新开始。",
            color = Color.White.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
        Spacer(Modifier.height(24.dp))
        PrimaryButton(text = "重新开始整理", onClick = onRestart)
    }
}

/**
 * Full-screen spinner used while assets load or before the model has started.
 */
@Composable
private fun LoadingScreen() {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator(color = LandaLinYellow)
        Spacer(Modifier.height(14.dp))
        Text("正在准备你的相册…", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
    }
}

/**
 * Shown when the asset list is empty; the reload button is wired by HomeScreen to viewModel.start.
 */
@Composable
private fun EmptyLibraryScreen(onReload: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(56.dp), tint = LandaLinGreen)
        Spacer(Modifier.height(18.dp))
        Text("相册已清空", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("没有可整理的照片了。\n删除的照片会保留在系统回收站中。", color = Color.White.copy(alpha = 0.6f), textAlign = TextAlign.Center, lineHeight = 24.sp)
        Spacer(Modifier.height(24.dp))
        PrimaryButton(text = "重新载入", onClick = onReload)
    }
}

/**
 * Owns all screen-local state for sorting: feedback helpers, toggle states, menu and tutorial
 * visibility, tutorial target bounds and the pending card command, while the asset list, index and
 * pending sets come from state.
 */
@Composable
private fun SortingScreen(
    state: LandaLinUiState,
    model: LandaLinViewModel,
    onOpenTimeline: (MediaAsset) -> Unit,
    onOpenLog: () -> Unit,
) {
    val context = LocalContext.current
    // Both helpers are remembered so they are created once per composition of this screen rather
    // than on every recomposition.
    val preferences = remember { FeedbackPreferences(context) }
    val feedback = remember { FeedbackEngine(context) }
    // Keyed on the remembered engine, so release runs once when this screen leaves composition,
    // not on each recomposition.
    DisposableEffect(feedback) { onDispose { feedback.release() } }
    val tutorialStore = remember { TutorialProgressStore(context) }
    // The toggles are read from preferences once; afterwards the menu rows update this local state
    // and write it back, so the two stay in step only through those handlers.
    var soundEnabled by remember { mutableStateOf(preferences.soundEnabled) }
    var hapticsEnabled by remember { mutableStateOf(preferences.hapticsEnabled) }
    var showMoreMenu by remember { mutableStateOf(false) }
    var showTutorial by remember { mutableStateOf(false) }
    // Observable map from tutorial key to root-space bounds; entries are overwritten on every
    // placement, so they follow layout changes such as rotation.
    val tutorialTargets = remember { mutableStateMapOf<String, Rect>() }
    // Counter that gives every button command a fresh id, so pressing the same action twice in a
    // row still yields two distinct CardActionCommand values, e.g. Trash with id 1 then Trash with
    // id 2.
    var actionCommandId by remember { mutableLongStateOf(0L) }
    var actionCommand by remember { mutableStateOf<CardActionCommand?>(null) }

    // Keyed on Unit, so the check runs once each time this screen enters composition; the help
    // button can reopen the tutorial later.
    LaunchedEffect(Unit) {
        if (tutorialStore.shouldPresent(TutorialPage.Home)) showTutorial = true
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Metrics are derived from this box's constraints, so the same screen adapts between
        // phones and wider windows.
        val metrics = homeLayoutMetrics(widthDp = maxWidth, heightDp = maxHeight)
        // Width is capped at metrics.maxContentWidth and centred, leaving black margins on wide
        // screens.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = metrics.maxContentWidth)
                .fillMaxSize()
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = metrics.horizontalPadding, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This column's bounds are the "home.progress" tutorial target.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .onGloballyPositioned { tutorialTargets["home.progress"] = it.boundsInRoot() },
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Shows the raw state.index over the total count, e.g. index 3 with 10 assets
                    // renders "3 / 10".
                    Text("${state.index} / ${state.assets.size}", color = Color.White, fontSize = metrics.progressTextSize.sp, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // The counts below are the sizes of the pending trash and favorite sets,
                        // which grow until the summary applies them.
                        CountLabel(state.pendingTrash.size, Icons.Default.RestoreFromTrash, LandaLinRed)
                        CountLabel(state.pendingFavorites.size, Icons.Default.Favorite, LandaLinYellow)
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(metrics.headerSpacing),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TutorialHelpButton(metrics.headerTouchSize, onClick = { showTutorial = true })
                    // Each header button is wrapped in a Box only to capture its bounds for the
                    // matching tutorial key.
                    Box(Modifier.onGloballyPositioned { tutorialTargets["home.more"] = it.boundsInRoot() }) {
                        HeaderIconButton(Icons.Default.MoreHoriz, "更多", Color.White.copy(alpha = 0.66f), visualSize = metrics.headerVisualSize, buttonSize = metrics.headerTouchSize) { showMoreMenu = !showMoreMenu }
                    }
                    Box(Modifier.onGloballyPositioned { tutorialTargets["home.undo"] = it.boundsInRoot() }) {
                        // Disabled whenever state.canUndo is false, so model.undo is only
                        // reachable when the model allows it.
                        HeaderIconButton(Icons.AutoMirrored.Filled.Undo, "撤销", enabled = state.canUndo, visualSize = metrics.headerVisualSize, buttonSize = metrics.headerTouchSize) { model.undo() }
                    }
                    Box(Modifier.onGloballyPositioned { tutorialTargets["home.finish"] = it.boundsInRoot() }) {
                        // The menu is closed before calling model.end, so it can't stay open over
                        // whatever HomeScreen shows next.
                        HeaderIconButton(Icons.Default.Check, "结束整理", tint = LandaLinGreen, visualSize = metrics.headerVisualSize, buttonSize = metrics.headerTouchSize) { showMoreMenu = false; model.end() }
                    }
                }
            }

            // Card stack
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .onGloballyPositioned { tutorialTargets["home.card"] = it.boundsInRoot() }
            ) {
                // CardStack starts from state.index and reacts to actionCommand changes; its
                // commits go straight to model.decide, and taps on an asset open the timeline.
                CardStack(
                    assets = state.assets,
                    startIndex = state.index,
                    command = actionCommand,
                    imageLoader = model.imageLoader,
                    onActionFeedback = { action ->
                        val event = when (action) {
                            // Exhaustive mapping over the three swipe actions; a new SwipeAction
                            // case won't compile until it gets a feedback event.
                            SwipeAction.Trash -> FeedbackEvent.Trash
                            SwipeAction.Favorite -> FeedbackEvent.Favorite
                            SwipeAction.Skip -> FeedbackEvent.Skip
                        }
                        feedback.play(event, soundEnabled, hapticsEnabled)
                    },
                    onCommit = model::decide,
                    onPhotoTap = onOpenTimeline
                )
            }

            // Bottom action buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = metrics.bottomPadding),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ActionCircle(
                    icon = Icons.Default.RestoreFromTrash,
                    label = "删除",
                    color = LandaLinRed,
                    size = metrics.largeActionSize,
                    modifier = Modifier.onGloballyPositioned { tutorialTargets["home.trash"] = it.boundsInRoot() }
                ) {
                    // The id is bumped before the command is built, so the new command never
                    // repeats the previous one's id.
                    actionCommandId += 1
                    actionCommand = CardActionCommand(actionCommandId, SwipeAction.Trash)
                }
                ActionCircle(
                    modifier = Modifier.onGloballyPositioned { tutorialTargets["home.favorite"] = it.boundsInRoot() },
                    icon = Icons.Default.Favorite,
                    label = "收藏",
                    color = LandaLinYellow,
                    size = metrics.smallActionSize
                ) {
                    actionCommandId += 1
                    actionCommand = CardActionCommand(actionCommandId, SwipeAction.Favorite)
                }
                ActionCircle(
                    modifier = Modifier.onGloballyPositioned { tutorialTargets["home.skip"] = it.boundsInRoot() },
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                    label = "跳过",
                    color = LandaLinGray,
                    size = metrics.largeActionSize
                ) {
                    actionCommandId += 1
                    actionCommand = CardActionCommand(actionCommandId, SwipeAction.Skip)
                }
            }
        }


        // A full-screen clickable layer placed after the main column so it sits above it: any tap
        // outside the menu closes the menu instead of reaching the cards or buttons.
        if (showMoreMenu) {
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable { showMoreMenu = false }
            )
            // Mirrors the content column's width cap and centring so the menu lines up with the
            // header's right edge on wide screens instead of the window edge.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = metrics.maxContentWidth)
                    .fillMaxSize()
            ) {
                // Fixed 260dp panel offset 54dp from the top, which places it under the header
                // buttons.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 54.dp, end = 14.dp)
                        .width(260.dp)
                        .background(Color(0xF40A0A0A), RoundedCornerShape(18.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                        .padding(vertical = 7.dp)
                ) {
                MenuRow(Icons.Default.History, "整理记录", "本机累计删除与收藏") {
                    showMoreMenu = false
                    onOpenLog()
                }
                // While the queue is refreshing, the subtitle and trailing spinner report the busy
                // state; each click asks the model to flip includeVideos from the current state
                // value.
                MenuRow(
                    icon = Icons.Default.VideoLibrary,
                    title = "包含视频",
                    subtitle = if (state.isRefreshingQueue) "正在重排下一张之后…" else "当前照片不变，从下一张开始生效",
                    isOn = state.includeVideos,
                    busy = state.isRefreshingQueue,
                    onClick = { model.setIncludeVideos(!state.includeVideos) }
                )
                // Turning sound on plays the preview with sound only, so the user hears the new
                // setting without haptics; turning it off plays nothing.
                MenuRow(Icons.AutoMirrored.Filled.VolumeUp, "音效", "操作时播放短促提示音", soundEnabled) {
                    soundEnabled = !soundEnabled
                    preferences.soundEnabled = soundEnabled
                    if (soundEnabled) feedback.play(FeedbackEvent.EnabledPreview, true, false)
                }
                // Same pattern as the sound row, but the preview passes haptics only.
                MenuRow(Icons.Default.Smartphone, "震动", "操作时提供轻触反馈", hapticsEnabled) {
                    hapticsEnabled = !hapticsEnabled
                    preferences.hapticsEnabled = hapticsEnabled
                    if (hapticsEnabled) feedback.play(FeedbackEvent.EnabledPreview, false, true)
                }
                }
            }
        }
        // Drawn last so it covers both the sorting layout and an open menu; its close callback
        // hides it for this session, while whether it appears next time is left to the tutorial
        // store.
        if (showTutorial) {
            TutorialOverlay(TutorialPage.Home, homeTutorialSteps, tutorialTargets, tutorialStore) { showTutorial = false }
        }
    }
}

@Composable
private fun CountLabel(count: Int, icon: ImageVector, tint: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, Modifier.size(15.dp), tint = tint)
        Text("$count", color = tint, fontSize = 12.sp)
    }
}

/**
 * The whole column, label included, is the click target, while only the circle shows the gradient
 * and border.
 */
@Composable
private fun ActionCircle(
    icon: ImageVector,
    label: String,
    color: Color,
    size: Dp,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(size)
                .background(Brush.verticalGradient(listOf(color, color.copy(alpha = 0.75f))), CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon scales with the circle, e.g. a 78dp circle gets a 26.52dp icon.
            Icon(icon, contentDescription = label, modifier = Modifier.size(size * 0.34f), tint = Color.Black)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
    }
}

/**
 * Two independent breakpoints: width under 390dp shrinks header sizes, and height under 700dp
 * shrinks action buttons and bottom padding. For the action sizes a short height takes precedence
 * over a compact width, e.g. 360 by 640dp gives 64dp and 52dp, while 360 by 800dp gives 72dp and
 * 58dp.
 */
fun homeLayoutMetrics(widthDp: Dp, heightDp: Dp): HomeLayoutMetrics {
    val compactWidth = widthDp.value < 390f
    val shortHeight = heightDp.value < 700f
    return HomeLayoutMetrics(
        horizontalPadding = if (compactWidth) 14.dp else 20.dp,
        headerVisualSize = if (compactWidth) 30.dp else 34.dp,
        headerTouchSize = if (compactWidth) 38.dp else 42.dp,
        headerSpacing = if (compactWidth) 0.dp else 2.dp,
        largeActionSize = if (shortHeight) 64.dp else if (compactWidth) 72.dp else 78.dp,
        smallActionSize = if (shortHeight) 52.dp else if (compactWidth) 58.dp else 62.dp,
        bottomPadding = if (shortHeight) 10.dp else 22.dp,
        maxContentWidth = 680.dp,
        progressTextSize = if (compactWidth) 16 else 17
    )
}

/**
 * The trailing element follows a fixed precedence: a spinner when busy, else a checked or
 * unchecked icon when isOn is given, else a chevron for rows that just open something.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    isOn: Boolean? = null,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, contentDescription = null, Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.7f))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = Color.White.copy(alpha = 0.44f), fontSize = 11.sp)
        }
        // busy overrides isOn, so a toggle row shows no on or off state while its work is running.
        if (busy) {
            CircularProgressIndicator(Modifier.size(19.dp), color = LandaLinYellow, strokeWidth = 2.dp)
        } else if (isOn != null) {
            Icon(
                if (isOn) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                Modifier.size(20.dp),
                tint = if (isOn) LandaLinYellow else Color.White.copy(alpha = 0.3f)
            )
        } else {
            Text("›", color = Color.White.copy(alpha = 0.28f), fontSize = 22.sp)
        }
    }
}
