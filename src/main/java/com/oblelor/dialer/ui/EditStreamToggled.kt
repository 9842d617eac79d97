/*
 * Switch handler that records this number's flag in editStream. An entry is kept even when the
 * flag is false, and it replaces any earlier value.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostNumberInfo

internal class EditStreamToggled(
    private val n: HostNumberInfo,
    private val editStream: MutableState<Map<Int, Boolean>>
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        editStream.value = editStream.value + Pair(n.id, v)
    }
}
