package com.oblelor.dialer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign

/**
 * SnackText — shows the current snack message of DialerApp, centered.
 */
@Composable
internal fun SnackText(snackText: MutableState<String>) {
    // Reading value during composition makes this text recompose whenever the message changes.
    Text(snackText.value, textAlign = TextAlign.Center)
}
