/*
 * Clears loading, then calls onDismiss only for a non-null pairing result; null leaves the caller
 * open.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.ble.BlePair

suspend fun pairDone(r: Pair<Int, BlePair.Result>?, onDismiss: () -> Unit, loading: MutableState<Boolean>) {
    loading.value = false
    if (r != null) { onDismiss() }
}
