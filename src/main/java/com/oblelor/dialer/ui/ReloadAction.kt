/*
 * Wraps reloadHostScreen as a no-argument callback, capturing the scope and the numbers, keys, tab
 * and snack states so that every invocation reloads through the same state holders.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReloadAction(
                    private val scope: CoroutineScope,
                    private val numbers: MutableState<List<NumberRow>>,
                    private val keys: MutableState<List<KeyRow>>,
                    private val initialTabSet: MutableState<Boolean>,
                    private val tab: MutableState<Int>,
                    private val snack: MutableState<String>,
                ) : (() -> Unit) {
                    override fun invoke() {
                        reloadHostScreen(scope, numbers, keys, initialTabSet, tab, snack)
                    }
                }
