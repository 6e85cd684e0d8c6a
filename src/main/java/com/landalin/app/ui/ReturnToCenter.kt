/*
 * Springs both axes back to zero together, with x running in a launched child coroutine while y
 * animates in the caller.
 */
package com.landalin.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.returnToCenter(
    x: Animatable<Float, AnimationVector1D>,
    y: Animatable<Float, AnimationVector1D>,
) {
    launch {
        x.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 1500f))
    }
    // The call returns once y settles, and x may still be moving.
    y.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 1500f))
}
