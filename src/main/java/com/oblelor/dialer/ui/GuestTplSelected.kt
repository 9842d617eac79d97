/*
 * Click handler that sets guestTplFor to the key id, the number id and the number label. It
 * applies no blank-label fallback.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.data.HostNumberInfo

internal class GuestTplSelected(
    private val k: HostKeyInfo,
    private val n: HostNumberInfo,
    private val guestTplFor: MutableState<Triple<Int, Int, String>?>
) : () -> Unit {
    override fun invoke() {
        guestTplFor.value = Triple(k.id, n.id, n.label)
    }
}
