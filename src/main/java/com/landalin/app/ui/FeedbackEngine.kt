/*
 * Turns feedback events into a short tone and a one-shot vibration, each gated by a flag passed on
 * every call. One ToneGenerator is made with the engine and reused for each tone, so release
 * should follow its last use. The vibrator is looked up again on each haptic call.
 */
package com.landalin.app.ui

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class FeedbackEngine(private val context: Context) {
    /**
     * Volume 45 on ToneGenerator's 0 to 100 scale, on the system stream.
     */
    private val tone = ToneGenerator(AudioManager.STREAM_SYSTEM, 45)

    fun play(event: FeedbackEvent, soundEnabled: Boolean, hapticsEnabled: Boolean) {
        if (soundEnabled) {
            val toneId = when (event) {
                FeedbackEvent.Trash -> ToneGenerator.TONE_PROP_NACK
                FeedbackEvent.Favorite -> ToneGenerator.TONE_PROP_ACK
                FeedbackEvent.Skip -> ToneGenerator.TONE_PROP_BEEP
                FeedbackEvent.RoundComplete -> ToneGenerator.TONE_PROP_PROMPT
                FeedbackEvent.EnabledPreview -> ToneGenerator.TONE_PROP_BEEP2
            }
            // RoundComplete sounds for 140 ms, twice the 70 ms of other events.
            tone.startTone(toneId, if (event == FeedbackEvent.RoundComplete) 140 else 70)
        }
        if (hapticsEnabled) {
            // API 31 (S) and later reach the vibrator through VibratorManager; older versions
            // request Vibrator directly.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
            val amplitude = when (event) {
                FeedbackEvent.Trash -> 90
                FeedbackEvent.Favorite -> 65
                FeedbackEvent.Skip -> 40
                FeedbackEvent.RoundComplete -> 110
                FeedbackEvent.EnabledPreview -> 45
            }
            // Every event vibrates for 35 ms; only the amplitude, on a 1 to 255 scale, differs.
            vibrator.vibrate(VibrationEffect.createOneShot(35, amplitude))
        }
    }

    /** Frees the tone generator's native audio resources once the screen that made it leaves. */
    fun release() = tone.release()
}
