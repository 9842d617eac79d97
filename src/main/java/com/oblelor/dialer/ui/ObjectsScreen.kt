package com.oblelor.dialer.ui

import androidx.compose.runtime.Composable

/** Tab 1: own and received objects. */
@Composable
fun ObjectsScreen(snack: (String) -> Unit) {
    ReceivedObjects(snack)
}
