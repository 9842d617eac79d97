package com.oblelor.dialer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Status colours: done, waiting, failed, neutral. */
val okGreen = Color(0xFF2E9E4F)
val warnAmber = Color(0xFFE59A0B)
val errRed = Color(0xFFD93A3A)
val infoSlate = Color(0xFF5B6B7F)

private val Blue = Color(0xFF1E88E5)

@Composable
fun DialerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = Blue, error = errRed)
            else lightColorScheme(primary = Blue, error = errRed),
        content = content,
    )
}
