package com.oblelor.dialer

import androidx.compose.runtime.MutableState

/** SelectBiometricMode — switches EitherGateDialog to biometric mode. */
internal class SelectBiometricMode(
    private val chosenMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier choice, including "pin" set by SelectPinMode.
        chosenMode.value = "biometric"
    }
}
