package com.landalin.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.landalin.app.data.MediaAsset
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the drag's dependencies into a single Offset callback; each call forwards every captured
 * value plus the offset to handleDrag.
 */
class DragGestureHandler(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val threshold: Float,
    private val scope: CoroutineScope,
    private val asset: MediaAsset,
    private val onSwipe: (Any?) -> Any?,
    private val state: MutableState<Any?>,
    private val onDismiss: (Any?) -> Any?,
) : (Offset) -> Any? {
    override fun invoke(offset: Offset): Any? =
        handleDrag(offsetX, offsetY, threshold, scope, asset, onSwipe, state, onDismiss, offset)
}
