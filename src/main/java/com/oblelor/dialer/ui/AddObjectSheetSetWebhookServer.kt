/*
 * Click handler that switches the shared webhook mode to the "server" value.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

class AddObjectSheetSetWebhookServer (private val webhookMode: MutableState<String>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        webhookMode.value = "server"
    }
}
