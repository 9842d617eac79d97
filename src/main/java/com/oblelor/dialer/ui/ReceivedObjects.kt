package com.oblelor.dialer.ui

import androidx.compose.runtime.Composable

/** Tab 1, below the own objects: the objects of received keys, and adding a key. */
@Composable
fun ReceivedObjects(snack: (String) -> Unit) {
}
