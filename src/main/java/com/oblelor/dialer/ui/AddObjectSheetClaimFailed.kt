/*
 * Builds a coroutine block for a failed device claim: it stops loading, clears the step label,
 * then shows the claim failure message in claimError.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.R
import kotlinx.coroutines.CoroutineScope

fun AddObjectSheetClaimFailed (
    ctx: Context,
    loading: MutableState<Boolean>,
    savingStep: MutableState<String>,
    claimError: MutableState<String?>
): suspend CoroutineScope.() -> Unit = {
    loading.value = false
    savingStep.value = ""
    claimError.value = ctx.getString(R.string.add_object_device_claim_fail)
}
