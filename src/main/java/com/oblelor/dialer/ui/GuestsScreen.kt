package com.oblelor.dialer.ui

import androidx.compose.runtime.Composable

/** Tab 2: the keys the owner gives to guests. */
@Composable
fun GuestsScreen(snack: (String) -> Unit) {
}
