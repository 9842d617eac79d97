/*
 * Confirms the warning: hides it, then saves server mode as on through persistWhMode.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GuestCallWhWarningConfirm(
    private val whWarning: MutableState<Boolean>,
    private val numId: Int,
    private val scope: CoroutineScope,
    private val whServerMode: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The flag is cleared first, so the warning stays hidden even if the save call throws.
        whWarning.value = false
        persistWhMode(numId, scope, whServerMode, true)
    }
}
