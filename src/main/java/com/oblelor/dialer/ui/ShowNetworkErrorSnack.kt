/*
 * Suspend action that shows the network error snack by setting the shared error value; it ignores
 * the scope.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState

import kotlinx.coroutines.CoroutineScope

internal class ShowNetworkErrorSnack : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppState.errorSnack.value = R.string.network_error
    }
}
