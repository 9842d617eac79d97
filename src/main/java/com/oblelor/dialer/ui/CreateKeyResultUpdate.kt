/*
 * Clears the key form and points qrForKeyId at the new key's id. CreateKeyTask runs it on the main
 * dispatcher after the server call, and newId is set even when it is zero.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class CreateKeyResultUpdate(
    private val newId: Int,
    private val newKeyLabel: MutableState<String>,
    private val newKeyNumbers: MutableState<Set<Int>>,
    private val openCreate: MutableState<Boolean>,
    private val qrForKeyId: MutableState<Int>,
) {
    suspend fun run() {
        setNewKeyLabel(newKeyLabel, "")
        setNewKeyNumbers(newKeyNumbers, emptySet())
        setOpenCreate(openCreate, false)
        setQrForKeyId(qrForKeyId, newId)
    }
}
