/*
 * Starts key creation in the background whenever it is invoked as a plain callback: each call
 * launches a coroutine on the IO dispatcher in the given scope and runs a new CreateKeyTask with
 * the shared form states.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CreateKeyLauncher(
    private val scope: CoroutineScope,
    private val onChange: () -> Unit,
    private val newKeyLabel: MutableState<String>,
    private val newKeyNumbers: MutableState<Set<Int>>,
    private val openCreate: MutableState<Boolean>,
    private val qrForKeyId: MutableState<Int>,
) : (() -> Unit) {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            CreateKeyTask(onChange, newKeyLabel, newKeyNumbers, openCreate, qrForKeyId).run()
        }
    }
}
