package com.oblelor.dialer.ui

import androidx.compose.runtime.Composable

/**
 * The rule editor of one object: keyId 0 for the owner's own rule, an issued key's id for its
 * guest template, a received key's local id with isIncoming; bleId for a Bluetooth lock.
 */
@Composable
fun RuleEditorSheet(keyId: Int, numId: Int, bleId: Int?, isIncoming: Boolean, title: String, onDismiss: () -> Unit) {
}
