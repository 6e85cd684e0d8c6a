/*
 * Copies player callbacks into Compose state. playing follows isPlaying, ready latches true after
 * the first STATE_READY, and duration updates only when the player reports a positive value.
 */
package com.landalin.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class InlineVideoListener(
    private val player: ExoPlayer,
    private val ready: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val playing: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        ready.value = playbackState == Player.STATE_READY || ready.value
        // A zero or negative duration keeps the previous value.
        durationState.longValue = player.duration.takeIf { it > 0 } ?: durationState.longValue
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }
}
