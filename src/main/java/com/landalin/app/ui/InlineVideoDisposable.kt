/*
 * Effect cleanup that first detaches the listener from the player and then releases the player.
 */
package com.landalin.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class InlineVideoDisposable(
    private val player: ExoPlayer,
    private val listener: InlineVideoListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
