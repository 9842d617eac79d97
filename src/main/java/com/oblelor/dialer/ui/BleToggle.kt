package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.store.Prefs

/**
 * Переключатель BLE-объекта B с немедленной записью share-флага в Prefs,
 * если черновик уже создан.
 */
internal class BleToggle(
    private val b: BleObject,
    private val newKeyBles: MutableState<Set<Int>>,
    private val draftKeyId: MutableState<Int?>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        newKeyBles.value = if (on) newKeyBles.value + b.id else newKeyBles.value - b.id
        // With no draft yet, nothing is written to Prefs, and the choice lives only in newKeyBles.
        draftKeyId.value
            ?.let { Prefs.setBleSharedToKey(it, b.id, on) }
    }
}
