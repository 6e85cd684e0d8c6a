/*
 * Handles one touch gesture. After the first down, it applies pinch zoom and pan to shared state
 * only while two or more pointers are pressed, and it returns once every pointer has lifted.
 */
package com.landalin.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.handlePinchAndPan(
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
) {
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed >= 2) {
            // The zoom is multiplied by this event's factor and then clamped to 1–8, so 6 × 2
            // gives 8.
            zoom.floatValue = (zoom.floatValue * event.calculateZoom())
                .coerceIn(1f, 8f)
            pan.value += event.calculatePan()
            // Back at (nearly) 1x zoom, drop any leftover pan
            if (zoom.floatValue <= 1.005f) pan.value = Offset.Zero
            // Consuming these changes hides the multi-touch event from other handlers.
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
