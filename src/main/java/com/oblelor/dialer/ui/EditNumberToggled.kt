/*
 * Checkbox handler in which true adds the number's id to editNums and false removes it. A new set
 * is assigned on each change, so Compose observes it.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostNumberInfo

internal class EditNumberToggled(
    private val n: HostNumberInfo,
    private val editNums: MutableState<Set<Int>>
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        editNums.value = if (v) editNums.value + n.id else editNums.value - n.id
    }
}
