/*
 * Asks the running host service, if there is one, to resync host data, then shows the given
 * message.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.host.HostService

import kotlinx.coroutines.CoroutineScope

internal class SyncAndNotify(
    private val snack: (String) -> Unit,
    private val clonedMsg: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        HostService.instance?.syncHostData()
        snack(clonedMsg)
    }
}
