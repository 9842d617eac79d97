/*
 * Callback that dismisses the pending delete confirmation by setting the shared state to null.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostNumberInfo

internal class ClearDeleteConfirmation(private val confirmDeleteNumber: MutableState<HostNumberInfo?>) : () -> Unit {
    override fun invoke() { confirmDeleteNumber.value = null }
}
