package com.oblelor.dialer.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The app's one HTTP client; the API, camera snapshots and Coil all derive from it. */
object Net {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}
