/*
 * Click handler that sets callCfgFor to the key id, the number id and the number label. Unlike the
 * BLE handlers, it applies no blank-label fallback.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.data.HostNumberInfo

internal class CallCfgSelected(
    private val k: HostKeyInfo,
    private val n: HostNumberInfo,
    private val callCfgFor: MutableState<Triple<Int, Int, String>?>
) : () -> Unit {
    override fun invoke() {
        callCfgFor.value = Triple(k.id, n.id, n.label)
    }
}
