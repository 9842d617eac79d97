/*
 * Cancels the key creation form by closing it and clearing the label and selected numbers. This is
 * the same reset CreateKeyResultUpdate performs, except that qrForKeyId is left untouched.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class ResetKeyFormAction(
                    private val openCreate: MutableState<Boolean>,
                    private val newKeyLabel: MutableState<String>,
                    private val newKeyNumbers: MutableState<Set<Int>>,
                ) : (() -> Unit) {
                    override fun invoke() {
                        setOpenCreate(openCreate, false)
                        setNewKeyLabel(newKeyLabel, "")
                        setNewKeyNumbers(newKeyNumbers, emptySet())
                    }
                }
