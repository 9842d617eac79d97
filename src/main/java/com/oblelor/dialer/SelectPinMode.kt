package com.oblelor.dialer

import androidx.compose.runtime.MutableState

/** SelectPinMode — switches EitherGateDialog to PIN mode. */
internal class SelectPinMode(
    private val chosenMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier choice, including "biometric" set by SelectBiometricMode.
        chosenMode.value = "pin"
    }
}
