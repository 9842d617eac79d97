package com.oblelor.dialer.ui.components

import androidx.compose.runtime.Composable

/** An own number's geofence: locate, radius, save, remove. */
@Composable
fun NumberEditor(numberId: Int, phone: String, label: String, onStatus: (String) -> Unit) {
}
