package com.oblelor.dialer.ui

import androidx.compose.runtime.Composable

/** Tab 3: journal, sounds, system. */
@Composable
fun MenuScreen(snack: (String) -> Unit) {
}
