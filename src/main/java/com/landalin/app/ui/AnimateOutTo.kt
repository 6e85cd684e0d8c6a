/*
 * Slides only the horizontal animatable to the target's x over a fixed 180 ms tween; the target's
 * y is ignored.
 */
package com.landalin.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

suspend fun animateOutTo(
    x: Animatable<Float, AnimationVector1D>,
    target: Offset,
) {
    x.animateTo(target.x, tween(durationMillis = 180, delayMillis = 0))
}
