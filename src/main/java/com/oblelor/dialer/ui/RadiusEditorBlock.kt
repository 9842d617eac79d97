/*
 * Composable block that shows RadiusEditor for a template's geo radius and routes every pick to
 * RadiusPick, which saves it.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class RadiusEditorBlock(
    private val t: Prefs.GuestTemplate,
    private val simpleLook: Boolean,
    private val isIncoming: Boolean,
    private val bleId: Int?,
    private val keyId: Int,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A missing radius is shown as 30 m. canLock follows isIncoming, simpleLook is passed as
        // suggestOnly, and the owner's cap and geoLevel are passed through from the template.
        RadiusEditor(
            current = t.radiusM ?: 30,
            ownerMax = t.ownerRadiusMaxM,
            suggestOnly = simpleLook,
            canLock = isIncoming,
            geoLevel = t.geoLevel,
            onPick = RadiusPick(t, bleId, keyId, isIncoming, numId, refresh)
        )
    }
}
