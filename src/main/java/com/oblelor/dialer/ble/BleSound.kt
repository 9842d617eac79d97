/*
 * Plays success and error feedback through SoundPlayer and falls back to a short beep on the
 * notification stream when that call throws.
 */
package com.oblelor.dialer.ble

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import com.oblelor.dialer.util.SoundPlayer

object BleSound {
    @Volatile private var lastPlayMs = 0L

    fun playSuccess(ctx: Context) {
        try {
            SoundPlayer.playEvent(ctx, "success")
        } catch (_: Throwable) {
            playTone(ToneGenerator.TONE_PROP_BEEP, durationMs = 200, releaseDelay = 400)
        }
    }

    fun playError(ctx: Context) {
        try {
            SoundPlayer.playEvent(ctx, "error")
        } catch (_: Throwable) {
            playTone(ToneGenerator.TONE_PROP_BEEP2, durationMs = 150, releaseDelay = 350)
        }
    }

    private fun playTone(toneType: Int, durationMs: Int, releaseDelay: Long) {
        val now = System.currentTimeMillis()
        // Fallback beeps are throttled: a second call within 1500 ms of the last one, for example
        // an error right after a success, is dropped silently.
        if (now - lastPlayMs < 1500) return
        lastPlayMs = now
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tg.startTone(toneType, durationMs)
            // Release waits past the tone's length, 400 ms for the 200 ms success beep, so the
            // generator is not freed mid-tone.
            Handler(Looper.getMainLooper()).postDelayed({
                try { tg.release() } catch (_: Exception) {}
            }, releaseDelay)
        } catch (_: Exception) {}
    }
}
