/*
 * Builds a coroutine block that stops loading, clears the step label and sends onError the
 * formatted error text, using an empty message when the exception has none.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.R
import kotlinx.coroutines.CoroutineScope

fun AddObjectSheetShowError (
    onError: (String) -> Unit,
    ctx: Context,
    e: Exception,
    loading: MutableState<Boolean>,
    savingStep: MutableState<String>
): suspend CoroutineScope.() -> Unit = {
    loading.value = false
    savingStep.value = ""
    onError(ctx.getString(R.string.add_object_error, e.message ?: ""))
}
