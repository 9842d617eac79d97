package com.oblelor.dialer.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri

import com.oblelor.dialer.R
import com.oblelor.dialer.store.Prefs

/**
 * Звуковой диспатчер событий с двумя бэкендами:
 *  — SoundPool для встроенных звуков (загружаются заранее)
 *  — MediaPlayer для пользовательских файлов и как запасной путь, пока семпл в SoundPool не загружен
 *
 * Приоритет: аудио-файл пользователя (MediaPlayer) > дефолтный бандл (SoundPool).
 */
object SoundPlayer {

    private var pool: SoundPool? = null
    private val ids = HashMap<String, Int>()
    private val ready = HashMap<String, Boolean>()

    // Дефолтные бандл-raw для каждого события.
    private fun defaultRawFor(event: String): Int = when (event) {
        "tap" -> R.raw.chpok
        "confirm" -> R.raw.confirm
        "incall" -> R.raw.incall
        "geo" -> R.raw.geo_countdown
        "biometric" -> R.raw.biometric
        "message" -> R.raw.message
        "success" -> R.raw.success
        "error" -> R.raw.error
        "widget_fire" -> R.raw.widget_fire
        else -> R.raw.aero
    }

    @Synchronized
    private fun ensurePool(ctx: Context) {
        // The pool and its preload are built once per process, and later calls return at once.
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val p = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(attrs)
            .build()
        p.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                synchronized(this) {
                    // The listener takes the same lock that ensurePool holds while loading, so it
                    // runs only after every id and its false flag are written, and a load that
                    // finishes early is not lost.
                    ids.entries.firstOrNull { it.value == sampleId }?.let { ready[it.key] = true }
                }
            }
        }
        pool = p

        val app = ctx.applicationContext
        // Events outside this list are never preloaded, so they always go through the fallback
        // with the default sound.
        for (event in listOf("tap", "confirm", "incall", "geo", "biometric", "message", "success", "error", "widget_fire")) {
            try {
                ids[event] = p.load(app, defaultRawFor(event), 1)
                ready[event] = false // переключим в true, когда придёт onLoadComplete
            } catch (_: Throwable) {}
        }
    }

    /**
     * Проиграть звук по имени логического события с учётом громкости и настроек пользователя.
     */
    fun playEvent(ctx: Context?, event: String) {
        if (ctx == null) return
        if (Prefs.isEventSoundMuted(event)) return
        val gain = Prefs.appVolume
        // Zero or negative volume skips everything, including building the pool.
        if (gain <= 0f) return
        val uriStr = Prefs.getEventSoundUri(event)
        // Путь пользовательского URI: одноразовый MediaPlayer.
        if (uriStr != null) {
            val mp = MediaPlayer()
            try {
                mp.setDataSource(ctx, Uri.parse(uriStr))
                mp.prepare()
                mp.setVolume(gain, gain)
                mp.setOnCompletionListener { it.release() }
                mp.start()
            } catch (_: Exception) {
                // Если файл отсутствует/битый, событие проходит без звука.
                mp.release()
            }
            // A user sound that fails to play is not replaced by the bundled one.
            return
        }
        // Путь дефолтного бандла.
        try {
            ensurePool(ctx)
            val p = pool ?: return
            val id = ids[event]
            if (id != null && ready[event] == true) {
                p.play(id, gain, gain, 1, 0, 1f)
            } else {
                // Фолбэк: одноразовый MediaPlayer, покрывает cold-start, когда
                // SoundPool ещё не загрузил семпл.
                val mp = MediaPlayer.create(ctx, defaultRawFor(event)) ?: return
                mp.setVolume(gain, gain)
                mp.setOnCompletionListener { it.release() }
                mp.start()
            }
        } catch (_: Exception) {}
    }
}
