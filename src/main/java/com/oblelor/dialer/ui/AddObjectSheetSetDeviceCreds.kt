/*
 * Builds a coroutine block that stores dk and ds together as the device credentials pair.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun AddObjectSheetSetDeviceCreds (dk: String, ds: String, deviceCreds: MutableState<Pair<String, String>?>): suspend CoroutineScope.() -> Unit = {
    deviceCreds.value = dk to ds
}
