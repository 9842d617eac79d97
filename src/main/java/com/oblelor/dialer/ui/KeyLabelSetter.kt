/*
 * Adapts newKeyLabel to a (String) -> Unit callback that stores each typed value.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class KeyLabelSetter(private val newKeyLabel: MutableState<String>) : (String) -> Unit {
            override fun invoke(it: String) {
                setNewKeyLabel(newKeyLabel, it)
            }
        }
