package com.oblelor.dialer

import androidx.compose.runtime.Composable

/** The gate before a rule's call: countdown, PIN, or PIN-or-biometric (AppState.pendingGeoCall). */
@Composable
internal fun GeoCallGate() {
}
