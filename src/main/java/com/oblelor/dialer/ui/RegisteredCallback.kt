/*
 * Handles a registration result. Success sets registered to true and ignores msg, while failure
 * leaves registered unchanged and shows msg through the snack state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class RegisteredCallback(
                    private val registered: MutableState<Boolean>,
                    private val snack: MutableState<String>,
                ) : ((Boolean, String) -> Unit) {
                    override fun invoke(
                        ok: Boolean,
                        msg: String,
                    ) {
                        if (ok) {
                            setRegistered(registered, true)
                        } else {
                            setSnack(snack, msg)
                        }
                    }
                }
