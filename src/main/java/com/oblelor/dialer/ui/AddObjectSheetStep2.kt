/*
 * Builds a coroutine block that sets the saving progress label to step two of three.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun AddObjectSheetStep2 (savingStep: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    savingStep.value = "2/3"
}
