package com.oblelor.dialer.data

/** A status line under an action card; level is "success", "warning", "error", "danger" or "info". */
data class InlineStatus(val text: String, val level: String, val expiresAtMs: Long)
