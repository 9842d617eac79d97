package com.oblelor.dialer.ui

import androidx.compose.runtime.Composable
import com.oblelor.dialer.data.Action

/** Tab 0: the action cards. */
@Composable
fun HomeScreen(actions: List<Action>, snack: (String) -> Unit) {
}
