/*
 * Shows the Wi-Fi inline editor for one guest template, and RuleCardWifiSave routes its edits to
 * saveGuestTemplate.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class RuleCardWifiInline(
    private val ctx: Context,
    private val t: Prefs.GuestTemplate,
    private val simpleLook: Boolean,
    private val isIncoming: Boolean,
    private val keyId: Int,
    private val snack: (String) -> Unit,
    private val bleId: Int?,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The fifth argument is true only for a rule that is not incoming, has a nonzero keyId and
        // has wifiLevel "force". For example, keyId 3, outgoing and "force" give true.
        WifiInlineEditor(
            ctx,
            t,
            simpleLook,
            isIncoming,
            keyId != 0 && isIncoming.not() && t.wifiLevel == "force",
            RuleCardWifiSave(t, bleId, keyId, isIncoming, numId, refresh),
            snack,
        )
    }
}
