/*
 * Click handler that sets the shared object type to the type given at construction.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

class AddObjectSheetSetTypeRow (private val type: String, private val objType: MutableState<String>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        objType.value = type
    }
}
