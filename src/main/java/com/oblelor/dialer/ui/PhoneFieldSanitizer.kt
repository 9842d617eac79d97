/*
 * Removes line breaks and then trims outer whitespace, so " 123\n" is stored as "123".
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class PhoneFieldSanitizer(private val phoneState: MutableState<String>) : (String) -> Unit {
    override fun invoke(entered: String) {
        phoneState.value = entered.replace("\n", "").replace("\r", "").trim()
    }
}
