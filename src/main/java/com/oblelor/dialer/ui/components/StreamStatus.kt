package com.oblelor.dialer.ui.components

/** What StreamView shows over the stream: a spinner while loading, nothing once it plays, the reason on failure. */
sealed class StreamStatus {
    object Loading : StreamStatus()
    object Ok : StreamStatus()
    data class Error(val message: String) : StreamStatus()
}
