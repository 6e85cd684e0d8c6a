/*
 * Tracks multi-finger zoom and pan in caller-owned state for one gesture, from the first touch
 * until every finger lifts.
 */
package com.landalin.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 两指及以上按下时缩放（限制在 1~8 倍）并平移，缩放回到 1.005 以下时复位平移；
 * 单指事件不消费，留给外层手势处理。所有手指抬起后结束。
 */
private suspend fun AwaitPointerEventScope.awaitZoomAndPan(
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val canZoom = event.changes.count { it.pressed } >= 2
        if (canZoom) {
            // Scaling is multiplicative: at 2× with a pinch factor of 1.5, zoom becomes 3, and
            // larger results stop at 8.
            zoom.floatValue = (zoom.floatValue * event.calculateZoom()).coerceIn(1f, 8f)
            pan.value = pan.value + event.calculatePan()
            if (zoom.floatValue <= 1.005f) pan.value = Offset.Zero
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
