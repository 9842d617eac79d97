package com.oblelor.dialer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * ClearSnackEffect — waits 3s, then clears the snack message and its level.
 * Captures the snack text and snack level states of DialerApp.
 */
internal class ClearSnackEffect(
    private val snackText: MutableState<String>,
    private val snackLevel: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // delay is cancellable, so if the coroutine is cancelled within 3000 ms nothing is
        // cleared.
        delay(3000)
        snackText.value = ""
        snackLevel.value = null
    }
}
