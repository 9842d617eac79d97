/*
 * Confirm handler for the call dialog: it closes the dialog, plays the confirm sound, then hands
 * the action, sent message, context and onCall callback to fireCallNow.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.util.SoundPlayer

internal class ConfirmCallAction(
    private val confirmOpen: MutableState<Boolean>,
    private val action: Action,
    private val sentMsg: String,
    private val ctx: Context,
    private val onCall: () -> String
) : () -> Unit {
    override fun invoke() {
        confirmOpen.value = false
        SoundPlayer.playEvent(ctx, "confirm")
        fireCallNow(
            action,
            sentMsg,
            ctx,
            onCall
        )
    }
}
