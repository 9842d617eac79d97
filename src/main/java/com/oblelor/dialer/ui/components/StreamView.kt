/*
 * StreamView decides once per url whether to show a media player or an image, and keeps one
 * loading/ok/error status and one aspect ratio per url. The chosen renderer updates that shared
 * state through callbacks, and a status overlay is drawn on top of it. A watchdog coroutine turns
 * a status still loading after 15 seconds into an error. buildStreamAuthHeaders turns an auth type
 * and value into a header map of the kind StreamView accepts, and humanizeError maps load and
 * playback failures to short user-facing messages.
 */
package com.oblelor.dialer.ui.components

import android.util.Base64
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.delay

/**
 * Renders a preview of a stream URL: a video player for RTSP/RTMP and HLS/DASH/MP4/WebM/MKV URLs,
 * otherwise an image preview.
 *
 * Both video and image paths apply [headers].
 */
@Composable
fun StreamView(
    url: String,
    cacheKey: String,
    prevCacheKey: String?,
    headers: Map<String, String> = emptyMap(),
    onError: (Throwable) -> Unit = {},
    onSuccess: () -> Unit = {}
) {
    val isVideoStream = remember(url) { detectVideo(url) }

    // Loading from the start, switches to Ok on a successful load, to Error on any failure.
    var status by remember(url) { mutableStateOf<StreamStatus>(StreamStatus.Loading) }
    // Keyed on url like status, so a new url resets the box to 16:9 until the new renderer reports
    // real dimensions.
    var aspectRatio by remember(url) { mutableStateOf(16f / 9f) }

    // Watchdog: if the stream is still loading after 15 seconds, flip to Error.
    LaunchedEffect(url) {
        // LaunchedEffect keyed on url cancels this delay when the url changes or the view leaves
        // composition, so each url gets its own fresh 15-second count.
        delay(15_000)
        // Reads the current status after the delay, so if a renderer has already set Ok or Error,
        // nothing happens.
        if (status is StreamStatus.Loading) {
            status = StreamStatus.Error("Поток не отвечает (таймаут)")
            onError(RuntimeException("stream timeout"))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .heightIn(min = 120.dp, max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart
    ) {
        // The branch stays fixed for a given url; both renderers write into the same status and
        // aspectRatio state, which the overlay below reads.
        if (isVideoStream) {
            VideoRenderer(
                url = url,
                headers = headers,
                onStatus = { status = it },
                onVideoSize = { w, h ->
                    if (w > 0 && h > 0) aspectRatio = w.toFloat() / h.toFloat()
                },
                onError = onError,
                onSuccess = onSuccess
            )
        } else {
            // The image path computes the ratio itself from the decoded drawable and passes it up
            // already divided.
            ImageRenderer(
                url = url,
                cacheKey = cacheKey,
                prevCacheKey = prevCacheKey,
                headers = headers,
                onStatus = { status = it },
                onAspectRatio = { aspectRatio = it },
                onError = onError,
                onSuccess = onSuccess
            )
        }

        // Overlay for the current status.
        when (val s = status) {
            is StreamStatus.Loading -> Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center
            ) {
                // The overlay is declared after the renderer in the same Box, so it draws above
                // it; the 0.6 alpha backdrop lets a partly loaded frame show beneath the spinner.
                CircularProgressIndicator(modifier = Modifier.padding(8.dp), strokeWidth = 3.dp)
            }
            is StreamStatus.Error -> Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "Поток недоступен",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(2.dp))
                    // The message comes either from humanizeError or from the watchdog's timeout
                    // text.
                    Text(
                        s.message,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }
            }
            else -> {}
        }
    }
}

@Composable
private fun ImageRenderer(
    url: String,
    cacheKey: String,
    prevCacheKey: String?,
    headers: Map<String, String>,
    onStatus: (StreamStatus) -> Unit,
    onAspectRatio: (Float) -> Unit,
    onError: (Throwable) -> Unit,
    onSuccess: () -> Unit
) {
    val context = LocalContext.current
    // The same cacheKey names both the memory and the disk cache entry. prevCacheKey lets a
    // previously cached image act as the placeholder while the new one loads; with null, no such
    // placeholder is used.
    val request = ImageRequest.Builder(context)
        .data(url)
        .memoryCacheKey(cacheKey)
        .diskCacheKey(cacheKey)
        .placeholderMemoryCacheKey(prevCacheKey)
        .crossfade(true)
        .apply {
            // A browser-like User-Agent unless the caller supplies its own.
            if (headers.keys.none { it.equals("User-Agent", true) }) {
                // The case-insensitive check above means a caller's "user-agent" in any casing
                // suppresses this default.
                setHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            }
            // Caller headers are set after the default, so every supplied header reaches the
            // request.
            headers.forEach { (k, v) -> setHeader(k, v) }
        }
        .listener(object : ImageRequest.Listener {
            override fun onError(request: ImageRequest, result: ErrorResult) {
                // The overlay gets the readable text, while onError receives the raw throwable.
                onStatus(StreamStatus.Error(humanizeError(result.throwable)))
                onError(result.throwable)
            }
            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                val d = result.drawable
                // Drawables without an intrinsic size report -1, which the check below rejects,
                // leaving the ratio unchanged.
                val w = d.intrinsicWidth
                val h = d.intrinsicHeight
                if (w > 0 && h > 0) onAspectRatio(w.toFloat() / h.toFloat())
                // The ratio is reported before Ok, so the box is resized by the time the overlay
                // clears.
                onStatus(StreamStatus.Ok)
                onSuccess()
            }
        })
        .build()

    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun VideoRenderer(
    url: String,
    headers: Map<String, String>,
    onStatus: (StreamStatus) -> Unit,
    onVideoSize: (Int, Int) -> Unit,
    onError: (Throwable) -> Unit,
    onSuccess: () -> Unit
) {
    val context = LocalContext.current

    // Headers are applied to the HTTP data source behind the media source factory.
    val player = remember(url, headers) {
        // Default request properties are attached to every HTTP request made through this factory;
        // DefaultDataSource uses it for http(s) URIs and serves other schemes with its own
        // sources.
        val httpFactory = DefaultHttpDataSource.Factory()
            .apply { if (headers.isNotEmpty()) setDefaultRequestProperties(headers) }
        val dsFactory = DefaultDataSource.Factory(context, httpFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(context).setDataSourceFactory(dsFactory)

        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(url))
                repeatMode = Player.REPEAT_MODE_OFF
                playWhenReady = true
                // The listener is added before prepare(), so no state or error event from
                // preparation is missed.
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        onStatus(StreamStatus.Error(humanizeError(error)))
                        onError(error)
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        // STATE_READY is treated as the stream being live.
                        if (state == Player.STATE_READY) {
                            onStatus(StreamStatus.Ok)
                            onSuccess()
                        }
                    }
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        if (videoSize.width > 0 && videoSize.height > 0) {
                            onVideoSize(videoSize.width, videoSize.height)
                        }
                    }
                })
                // With playWhenReady already set to true, playback starts as soon as enough media
                // is buffered.
                prepare()
            }
    }
    // Keyed on the player instance, so the old player is released whenever remember builds a new
    // one for a changed url or headers, and also when the view leaves composition.
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    AndroidView(
        factory = { c ->
            PlayerView(c).apply {
                this.player = player
                // Playback controls are hidden, since the view is a preview only.
                useController = false
                // FIT letterboxes the video inside the box instead of cropping it, unlike the
                // image path's Crop.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        },
        // A replaced player (another url) is handed to the view that holds the released one.
        update = { it.player = player },
        modifier = Modifier.fillMaxSize()
    )
}

private fun detectVideo(url: String): Boolean {
    val u = url.lowercase()
    if (u.startsWith("rtsp://") || u.startsWith("rtmp://")) return true
    // The query is cut first and then the fragment, so "a.mp4?x=.jpg" and "a.mp4#t=5" both reduce
    // to "a.mp4" and count as video, while "a.jpg?f=.mp4" does not.
    val clean = u.substringBefore('?').substringBefore('#')
    return clean.endsWith(".m3u8") ||
        clean.endsWith(".mpd") ||
        clean.endsWith(".mp4") ||
        clean.endsWith(".webm") ||
        clean.endsWith(".mkv")
}

/** Build the HTTP request headers for an entity that may carry basic, bearer or custom header auth. */
fun buildStreamAuthHeaders(authType: String, authValue: String, authHeader: String): Map<String, String> {
    // Each type yields at most one header, and a blank value gives an empty map; any unrecognised
    // authType also gives an empty map.
    return when (authType) {
        "basic" -> {
            if (authValue.isBlank()) emptyMap()
            else {
                // authValue is encoded exactly as given, so "user:pass" becomes "Basic
                // dXNlcjpwYXNz". NO_WRAP keeps the result on one line, since a line break inside a
                // header value would corrupt the request.
                val b64 = Base64.encodeToString(authValue.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                mapOf("Authorization" to "Basic $b64")
            }
        }
        "bearer" -> if (authValue.isBlank()) emptyMap()
                    else mapOf("Authorization" to "Bearer $authValue")
        "header" -> if (authHeader.isBlank() || authValue.isBlank()) emptyMap()
                    else mapOf(authHeader to authValue)
        else -> emptyMap()
    }
}

private fun humanizeError(e: Throwable): String {
    // Only the first 120 characters are inspected and shown, and a null message becomes empty and
    // falls through to the blank case. The checks run in order and the first match wins: "Response
    // code: 403 after timeout" reports 403, not the timeout. Status codes are matched exactly,
    // while the other checks ignore case.
    val msg = e.message?.take(120).orEmpty()
    return when {
        msg.contains("403") -> "Доступ запрещён (403). Проверь URL или разрешения сервера"
        msg.contains("404") -> "Не найдено (404). URL некорректен"
        msg.contains("certificate", true) || msg.contains("ssl", true) -> "Ошибка SSL. Проверь сертификат сервера"
        msg.contains("Unable to connect", true) || msg.contains("Failed to connect", true) || msg.contains("ConnectException", true) -> "Не удалось подключиться к серверу"
        msg.contains("UnknownHostException", true) -> "Хост не найден (DNS). Проверь URL"
        msg.contains("timeout", true) -> "Сервер слишком долго отвечает (таймаут)"
        msg.contains("ParserException", true) || msg.contains("UnsupportedFormat", true) -> "Формат потока не поддерживается"
        msg.isBlank() -> "Неизвестная ошибка"
        else -> msg
    }
}
