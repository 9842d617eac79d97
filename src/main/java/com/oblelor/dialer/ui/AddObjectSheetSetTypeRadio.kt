package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/**
 * Same behaviour as AddObjectSheetSetTypeRow: each call sets objType to type.
 */
class AddObjectSheetSetTypeRadio (private val type: String, private val objType: MutableState<String>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        objType.value = type
    }
}
