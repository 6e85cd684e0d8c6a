/*
 * Shows a swipeable stack of photo and video cards. CardStack draws up to three assets from
 * startIndex and moves only the top card, using two Animatables tied to that card's stableId. A
 * finished drag goes to SessionLogic.resolveSwipe, and an external command can also pick an
 * action. Either way animateOut flies the card off-screen before onCommit runs. MediaCard handles
 * pinch zoom, panning, drags and taps for one asset, and passes drags upward only while unzoomed.
 * InlineVideo keeps one ExoPlayer per asset, wires its listener and drives a polled seek bar.
 */
package com.landalin.app.ui

import android.view.ViewGroup
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import com.landalin.app.data.MediaAsset
import com.landalin.app.data.SessionLogic
import com.landalin.app.data.SwipeAction
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CardStack(
    assets: List<MediaAsset>,
    startIndex: Int,
    command: CardActionCommand?,
    imageLoader: ImageLoader,
    onActionFeedback: (SwipeAction) -> Unit,
    onCommit: (SwipeAction) -> Unit,
    onPhotoTap: (MediaAsset) -> Unit,
    modifier: Modifier = Modifier
) {
    // A startIndex at or past the end gives an empty list and a null top, which leaves an empty
    // Box. For example, 10 assets with startIndex 8 give two visible cards. A negative startIndex
    // makes drop throw.
    val visible = assets.drop(startIndex).take(3)
    val top = visible.firstOrNull()
    val topKey = top?.stableId
    // Keyed on the top card's stableId, so when a different asset reaches the top, its offsets
    // start at the origin and committing starts false.
    val x = remember(topKey) { Animatable(0f) }
    val y = remember(topKey) { Animatable(0f) }
    // Guards against a second commit while the exit animation runs, whether it comes from a
    // gesture or a command.
    val committing = remember(topKey) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density

    // Feedback fires at once, before the animation. onCommit runs only after the card has left the
    // screen.
    fun animateOut(action: SwipeAction) {
        if (committing.value || top == null) return
        committing.value = true
        onActionFeedback(action)
        scope.launch {
            // Targets are in pixels. Trash and skip leave sideways with a slight lift, and
            // favorite leaves straight up.
            val target = when (action) {
                SwipeAction.Trash -> Offset(-1200f, -120f)
                SwipeAction.Skip -> Offset(1200f, -120f)
                SwipeAction.Favorite -> Offset(0f, -1500f)
            }
            // x runs in a child coroutine so both axes move together. Both use the same 180 ms
            // tween, so awaiting y is enough to know the card has left.
            launch { x.animateTo(target.x, animationSpec = tween(180)) }
            y.animateTo(target.y, animationSpec = tween(180))
            onCommit(action)
            // Snapping back resets these animatables for the case where the top card is the same
            // after the commit. If the top changed, new ones are already remembered.
            x.snapTo(0f)
            y.snapTo(0f)
            committing.value = false
        }
    }

    // Keyed on the command id, so recomposition with the same command does not replay it, and a
    // null command does nothing.
    LaunchedEffect(command?.id) {
        command?.let { animateOut(it.action) }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Drawn back to front so the top card ends up above the others
        visible.indices.reversed().forEach { index ->
            val asset = visible[index]
            // Only index 0 is draggable and gets the badges, while deeper cards are shrunk and
            // shaded.
            val isTop = index == 0
            // Index 1 scales to 0.95 and index 2 to 0.90.
            val scale = 1f - (index * 0.05f)
            // Cards behind peek above the top card by 14 dp per level: -14 dp, then -28 dp.
            val verticalOffset = if (isTop) 0.dp else (-14 * index).dp

            val cardModifier = if (isTop) {
                Modifier
                    .offset { IntOffset(x.value.roundToInt(), y.value.roundToInt()) }
                    .graphicsLayer { rotationZ = x.value / (density * 24f) }
            } else {
                Modifier.graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp)
                    .offset(y = verticalOffset)
                    .then(cardModifier)
            ) {
                MediaCard(
                    asset = asset,
                    imageLoader = imageLoader,
                    interactive = isTop && !committing.value,
                    onPhotoTap = { onPhotoTap(asset) },
                    onCardDrag = { drag ->
                        scope.launch {
                            // snapTo is a suspend call, so each drag delta is applied in its own
                            // coroutine, adding to the current offset.
                            x.snapTo(x.value + drag.x)
                            y.snapTo(y.value + drag.y)
                        }
                    },
                    onCardDragEnd = { velocity ->
                        // Current position plus a projection of the fling velocity
                        val resolved = SessionLogic.resolveSwipe(
                            x.value,
                            y.value,
                            x.value + velocity.x * 0.2f,
                            y.value + velocity.y * 0.2f,
                            density
                        )
                        if (resolved != null) {
                            animateOut(resolved)
                        } else {
                            // No action was resolved, so both axes spring back to the origin
                            // together with the default spec.
                            scope.launch {
                                launch { y.animateTo(0f) }
                                x.animateTo(0f)
                            }
                        }
                    }
                )

                if (!isTop) {
                    // Shade darkens with depth: alpha 0.18 at index 1 and 0.36 at index 2.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color.Black.copy(alpha = 0.18f * index))
                    )
                } else {
                    // Reads the live offsets, so badge opacity follows the finger during a drag.
                    ActionBadges(offsetX = x.value, offsetY = y.value)
                }
            }
        }
    }
}

@Composable
private fun BoxScope.ActionBadges(
    offsetX: Float,
    offsetY: Float
) {
    // Ties go to horizontal. Only one badge can be visible at a time: trash and skip need opposite
    // signs of x, and favorite needs the vertical axis to dominate.
    val dominantHorizontal = abs(offsetX) >= abs(offsetY)
    // Opacity ramps linearly over 90 px. An offset of -45 px gives 0.5, and -90 px or beyond gives
    // full opacity. Favorite shows only for upward (negative y) drags.
    val trashAlpha = if (dominantHorizontal) (-offsetX / 90f).coerceIn(0f, 1f) else 0f
    val skipAlpha = if (dominantHorizontal) (offsetX / 90f).coerceIn(0f, 1f) else 0f
    val favoriteAlpha = if (!dominantHorizontal) (-offsetY / 90f).coerceIn(0f, 1f) else 0f

    // The 0.02 cutoff, under about 1.8 px of drag, skips composing a badge that would be almost
    // invisible.
    if (trashAlpha > 0.02f) {
        ActionBadge(
            text = "删除",
            icon = Icons.Default.RestoreFromTrash,
            color = LandaLinRed,
            modifier = Modifier
                .align(Alignment.TopStart)
                .graphicsLayer { alpha = trashAlpha; rotationZ = -10f }
        )
    }

    if (skipAlpha > 0.02f) {
        ActionBadge(
            text = "跳过",
            icon = Icons.AutoMirrored.Filled.ArrowForward,
            color = LandaLinGray,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .graphicsLayer { alpha = skipAlpha; rotationZ = 10f }
        )
    }

    if (favoriteAlpha > 0.02f) {
        ActionBadge(
            text = "收藏",
            icon = Icons.Default.Favorite,
            color = LandaLinYellow,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .graphicsLayer { alpha = favoriteAlpha }
        )
    }
}

@Composable
private fun ActionBadge(
    text: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier
) {
    // The outer padding keeps the pill away from the card edge, and the inner padding sizes the
    // pill around the icon and text.
    Row(
        modifier = modifier
            .padding(20.dp)
            .background(color.copy(alpha = 0.92f), CircleShape)
            .border(2.dp, Color.White.copy(alpha = 0.8f), CircleShape)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Black)
        Text(
            text = text,
            color = Color.Black,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

@Composable
fun MediaCard(
    asset: MediaAsset,
    imageLoader: ImageLoader,
    interactive: Boolean,
    onPhotoTap: () -> Unit,
    onCardDrag: (Offset) -> Unit,
    onCardDragEnd: (Offset) -> Unit
) {
    // Zoom, pan and the velocity tracker are keyed on stableId, so a new asset starts unzoomed
    // with no leftover tracking.
    val localZoom = remember(asset.stableId) { mutableFloatStateOf(1f) }
    val pan = remember(asset.stableId) { mutableStateOf(Offset.Zero) }
    val shape = RoundedCornerShape(22.dp)
    val context = LocalContext.current
    val velocityTracker = remember(asset.stableId) { VelocityTracker() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .shadow(14.dp, shape)
            .clip(shape)
            .background(Color(0xFF141414))
            .pointerInput(asset.stableId, interactive, localZoom.floatValue) {
                if (!interactive) return@pointerInput
                // Multi-touch pinch zooms (1x to 8x) and pans the media inside the card; single-finger
                // drags are left to the drag detector below.
                awaitEachGesture { handlePinchAndPan(localZoom, pan) }
            }
            .pointerInput(asset.stableId, interactive, localZoom.floatValue) {
                if (!interactive) return@pointerInput
                detectDragGestures(
                    onDragStart = { velocityTracker.resetTracking() },
                    onDragEnd = {
                        if (localZoom.floatValue <= 1.005f) {
                            val velocity = velocityTracker.calculateVelocity()
                            onCardDragEnd(Offset(velocity.x, velocity.y))
                        }
                    },
                    onDragCancel = {
                        if (localZoom.floatValue <= 1.005f) {
                            // A cancelled drag reports zero velocity, so the swipe is resolved
                            // from the card's current position alone.
                            onCardDragEnd(Offset.Zero)
                        }
                    },
                    onDrag = { change, dragAmount ->
                        velocityTracker.addPosition(change.uptimeMillis, change.position)
                        change.consume()
                        // While zoomed in, dragging pans the media instead of moving the card
                        if (localZoom.floatValue > 1.005f) {
                            // Scaled content overflows each side by size × (zoom - 1) / 2. A 1000
                            // px wide card at 2× can pan 500 px either way before hitting the
                            // edge.
                            val maxX = size.width * (localZoom.floatValue - 1f) / 2f
                            val maxY = size.height * (localZoom.floatValue - 1f) / 2f
                            pan.value = Offset(
                                (pan.value.x + dragAmount.x).coerceIn(-maxX, maxX),
                                (pan.value.y + dragAmount.y).coerceIn(-maxY, maxY)
                            )
                        } else {
                            onCardDrag(dragAmount)
                        }
                    }
                )
            }
            .pointerInput(asset.stableId, interactive) {
                if (!interactive) return@pointerInput
                detectTapGestures(
                    onDoubleTap = {
                        localZoom.floatValue = 1f
                        pan.value = Offset.Zero
                    },
                    onTap = {
                        if (!asset.isVideo) {
                            onPhotoTap()
                        }
                    }
                )
            }
    ) {
        // Zoom scales around the layer's centre, and pan translates the scaled content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = localZoom.floatValue
                    scaleY = localZoom.floatValue
                    translationX = pan.value.x
                    translationY = pan.value.y
                }
        ) {
            // Only the interactive top card creates a player. Background cards and a card that is
            // committing show a decoded frame instead, so their InlineVideo leaves composition.
            if (asset.isVideo && interactive) {
                InlineVideo(asset, imageLoader)
            } else {
                // For videos, videoFrameMillis(0) asks Coil for the first frame. The size caps
                // decoding at 1200×1700 px.
                val request = ImageRequest.Builder(context)
                    .data(asset.uri)
                    .apply { if (asset.isVideo) videoFrameMillis(0) }
                    .size(1200, 1700)
                    .build()
                AsyncImage(
                    model = request,
                    contentDescription = "照片",
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Recomputed only when the timestamp changes. It is shown as a medium-style date in the
        // Simplified Chinese locale.
        val date = remember(asset.takenAtMillis) {
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.SIMPLIFIED_CHINESE).format(Date(asset.takenAtMillis))
        }
        Text(
            text = date,
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(14.dp)
                .background(Color.Black.copy(alpha = 0.42f), CircleShape)
                .padding(horizontal = 9.dp, vertical = 5.dp)
        )

        if (asset.isFavorite) {
            Icon(
                imageVector = Icons.Default.Favorite,
                contentDescription = "已收藏",
                tint = Color(0xFFFF6B9A),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(14.dp)
            )
        }
    }
}

@Composable
fun InlineVideo(
    asset: MediaAsset,
    imageLoader: ImageLoader,
    autoPlay: Boolean = false
) {
    val context = LocalContext.current
    // One player is built and prepared per stableId. Playback starts on its own only when autoPlay
    // is true.
    val player = remember(asset.stableId) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(asset.uri))
            prepare()
            playWhenReady = autoPlay
        }
    }
    // Apart from their initial values, videoReady and playing are written only by
    // InlineVideoListener in this file. The cover, spinner and button icons depend on those
    // updates.
    val videoReady = remember(asset.stableId) { mutableStateOf(false) }
    val playing = remember(asset.stableId) { mutableStateOf(autoPlay) }
    val currentPosition = remember(asset.stableId) { mutableLongStateOf(0L) }
    // Seeded from the asset's metadata, with a negative duration clamped to 0, until the player
    // reports a real one.
    val duration = remember(asset.stableId) { mutableLongStateOf(asset.durationMillis.coerceAtLeast(0L)) }

    // Keyed on the player, so a new asset disposes the old player's listener and player before the
    // new one is wired.
    DisposableEffect(player) {
        val listener = InlineVideoListener(player, videoReady, duration, playing)
        player.addListener(listener)
        // Removes the listener, then releases the player, so a card that leaves stops its video.
        InlineVideoDisposable(player, listener)
    }

    // Polls the playback position while the video is playing
    LaunchedEffect(player, playing.value) {
        // When playing becomes false, the effect restarts and this loop exits at once, so polling
        // costs nothing while paused.
        while (playing.value) {
            currentPosition.longValue = player.currentPosition.coerceAtLeast(0L)
            // ExoPlayer reports an unknown duration as a negative constant, so only positive
            // values replace the seeded duration.
            if (player.duration > 0) {
                duration.longValue = player.duration
            }
            delay(250)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    // The built-in controller is hidden, and the Compose controls below take its
                    // place.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view -> view.player = player }
        )

        // The first-frame cover hides the blank PlayerView until the listener marks the video
        // ready.
        if (!videoReady.value) {
            val request = ImageRequest.Builder(context)
                .data(asset.uri)
                .videoFrameMillis(0)
                .build()
            AsyncImage(
                model = request,
                contentDescription = "视频封面",
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }

        if (!playing.value) {
            IconButton(
                onClick = { player.play() },
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(56.dp)
                    .background(Color.Black.copy(alpha = 0.58f), CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape)
            ) {
                // While not ready, the centre button shows a spinner, but a click still calls
                // play.
                if (!videoReady.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "播放视频",
                        tint = Color.White,
                        modifier = Modifier.size(28.dp)
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .background(Color.Black.copy(alpha = 0.58f), RoundedCornerShape(14.dp))
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = {
                    if (playing.value) player.pause() else player.play()
                },
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (playing.value) "暂停" else "播放",
                    tint = Color.White
                )
            }
            Text(
                text = formatDuration(currentPosition.longValue),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 11.sp
            )
            // The value is clamped to the duration, and is 0 while the duration is unknown. The
            // range is at least 0..1, so a zero duration never gives an empty range.
            Slider(
                value = if (duration.longValue > 0L) currentPosition.longValue.toFloat().coerceAtMost(duration.longValue.toFloat()) else 0f,
                onValueChange = {
                    currentPosition.longValue = it.toLong()
                    player.seekTo(currentPosition.longValue)
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
                valueRange = 0f..duration.longValue.coerceAtLeast(1L).toFloat()
            )
            Text(
                text = formatDuration(duration.longValue),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Clamps negative input and cuts off partial seconds. Minutes do not roll into hours: 125_400 ms
 * gives "2:05", and 3_723_000 ms gives "62:03". The default locale's digits are used.
 */
private fun formatDuration(milliseconds: Long): String {
    val safe = milliseconds.coerceAtLeast(0L) / 1000
    val min = safe / 60
    val sec = safe % 60
    return String.format("%d:%02d", min, sec)
}
