/*
 * Text handler that stores the label with every CR and LF removed, so "a\r\nb" becomes "ab".
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class EditLabelChanged(
    private val editLabel: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Имя ключа — в одну строку
        editLabel.value = it.replace("\n", "").replace("\r", "")
    }
}
