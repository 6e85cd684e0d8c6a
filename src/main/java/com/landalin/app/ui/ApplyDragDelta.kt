/*
 * Moves two animatables by one drag delta using snapTo, so each change lands at once with no
 * animation.
 */
package com.landalin.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

suspend fun applyDragDelta(
    x: Animatable<Float, AnimationVector1D>,
    change: Offset,
    y: Animatable<Float, AnimationVector1D>,
) {
    x.snapTo(x.value + change.x)
    y.snapTo(y.value + change.y)
}
