/*
 * Turns a scope, file and callback into a no-argument function; each call launches reportFile on
 * the IO dispatcher.
 */
package com.oblelor.dialer.ui

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LaunchIoSnack(
    private val scope: CoroutineScope,
    private val file: File,
    private val onSnack: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = this.launchIo()
    fun launchIo() {
        // Launch returns at once, so callers never wait for reportFile.
        scope.launch(Dispatchers.IO) {
            reportFile(file, onSnack)
        }
    }
}
