/*
 * Holds the same eleven captured values as PickAuthMode and makes the same pickAuth call, so the
 * two work the same as no-argument callbacks; any change to pickAuth's parameters must be made in
 * both.
 */
package com.oblelor.dialer.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.store.Prefs

internal class PickAuthNestedLambda(
    private val mode: String,
    private val needsLocalAuth: Boolean,
    private val context: Context,
    private val snack: (String) -> Unit,
    private val template: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
    private val pinSetupOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Repeated calls repeat the pickAuth call with identical arguments.
     */
    override fun invoke() {
        // Same call as PickAuthMode: mode is passed last, after pinSetupOpen, unlike the
        // constructor order.
        pickAuth(needsLocalAuth, context, snack, template, bleId, keyId, isIncoming, numId, refresh, pinSetupOpen, mode)
    }
}
