/*
 * Turns a checkbox-style Boolean into adding or removing one row's id in newKeyNumbers.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class KeyNumberToggle(
                            private val row: NumberRow,
                            private val newKeyNumbers: MutableState<Set<Int>>
                        ) : (Boolean) -> Unit {
                            override fun invoke(it: Boolean) {
                                val s = getNewKeyNumbers(newKeyNumbers)
                                val id = row.id
                                // With {2, 5} and row.id 7, true gives {2, 5, 7}; with id 5, false
                                // gives {2}; adding an id already present changes nothing.
                                setNewKeyNumbers(newKeyNumbers, if (it) s + id else s - id)
                            }
                        }
