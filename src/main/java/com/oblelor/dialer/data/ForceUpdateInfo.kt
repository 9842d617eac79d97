package com.oblelor.dialer.data

/**
 * 강제 업데이트 응답.
 */
data class ForceUpdateInfo(
    val currentVersion: String,
    val downloadUrl: String,
    val message: String,
)
