/*
 * Adapts snack to a (String) -> Unit callback that sets each message given.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class SnackSetter(private val snack: MutableState<String>) : (String) -> Unit {
            override fun invoke(it: String) {
                setSnack(snack, it)
            }
        }
