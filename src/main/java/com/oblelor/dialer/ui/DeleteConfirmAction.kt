/*
 * Confirms a delete by hiding the guest number's incoming object in Prefs and clearing the
 * action's label override. It then bumps two AppState version counters, shows the snack message
 * and closes the dialog.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.data.GuestState
import com.oblelor.dialer.store.Prefs

internal class DeleteConfirmAction(
    private val g: GuestState,
    private val num: GuestNumberInfo,
    private val actionKey: String,
    private val snack: (String) -> Unit,
    private val removedMsg: String,
    private val deleteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Hide the incoming object for this guest number
        Prefs.setIncomingObjectHidden(g.localId, num.id, true)
        // Remove label overrides for this action
        Prefs.setLabelOverride(actionKey, null)
        // Bumped only after both Prefs writes, so anything keyed on these counters sees the hidden
        // flag and the cleared override together.
        AppState.overridesVersion.value++
        AppState.actionOrderVersion.value++
        snack(removedMsg)
        deleteOpen.value = false
    }
}
