/*
 * Serves as the cleanup result of a disposable effect, detaching one lifecycle observer from one
 * owner.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the lifecycle observer when the effect leaves composition.
internal class GeoHowToDialogDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Reads the owner's lifecycle only now, when cleanup runs.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
