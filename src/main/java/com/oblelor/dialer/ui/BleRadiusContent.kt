/*
 * Draws the BLE auto-call radius section: a caption with the current radius, a slider, and a note
 * of the owner's cap on incoming templates. Each slider move goes to BleRadiusSliderChange, which
 * sends it to saveGuestTemplate with the captured identifiers and the refresh state. The slider
 * and the caption both read the radius from the template given at construction.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class BleRadiusContent(
    private val t: Prefs.GuestTemplate,
    private val isIncoming: Boolean,
    private val bleId: Int?,
    private val keyId: Int,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val ownerBleRadiusMaxM = t.ownerBleRadiusMaxM
        // The stored radius is clamped to 1 through the owner's cap, or 1 through 30 when there is
        // no cap, so the caption and the slider never show an out-of-range value; for example, a
        // stored 45 with a cap of 20 shows 20.
        val coerced = t.bleRadiusM.coerceIn(1, ownerBleRadiusMaxM ?: 30)
        Text(
            text = "Авто-вызов в радиусе $coerced м",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Setting steps to cap minus 2 gives one stop per whole metre: with a cap of 30, the 28
        // inner steps plus both ends make 30 positions, 1 through 30.
        Slider(
            value = coerced.toFloat(),
            onValueChange = BleRadiusSliderChange(
                ownerBleRadiusMaxM,
                t,
                bleId,
                keyId,
                isIncoming,
                numId,
                refresh,
            ),
            valueRange = 1f..(ownerBleRadiusMaxM ?: 30).toFloat(),
            steps = (ownerBleRadiusMaxM ?: 30) - 2,
        )
        if (ownerBleRadiusMaxM != null && isIncoming) {
            Text(
                text = "Максимум от владельца: $ownerBleRadiusMaxM м",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
