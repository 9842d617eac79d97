package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.oblelor.dialer.R
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.CoroutineScope

/** The QR scan of a received key, started by ScanKeyClick once the scanner module install answers. */
internal object GuestKeyScan {
    fun runScan(
        scanner: GmsBarcodeScanner, installHintOpen: MutableState<Boolean>, snack: (String) -> Unit, invalidMsg: String,
        ownMsg: String, ctx: Context, scope: CoroutineScope, pasteKey: MutableState<String>, addKeyOpen: MutableState<Boolean>,
        alreadyMsg: String, addedKeyMsg: String, keys: MutableState<List<Prefs.GuestKey>>,
    ) {
        scanner.startScan()
            .addOnSuccessListener { b -> val raw = b.rawValue?.trim() ?: return@addOnSuccessListener
                // A bare site link without a key part only gets the install hint
                if (!raw.startsWith("https://app-host.example") || raw.contains("#") || raw.contains("/key")) {
                    processKey(snack, invalidMsg, ownMsg, ctx, scope,
                        pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, keys, raw)
                } else { installHintOpen.value = true }
            }
            .addOnFailureListener { e -> snack(ctx.getString(R.string.add_key_scan_failed) + ": " + (e.message?:"")) }
            .addOnCanceledListener {}
    }

    /** A failed module install still starts the scan, as a successful one does. */
    fun onScanFailure(
        scanner: GmsBarcodeScanner, installHintOpen: MutableState<Boolean>, snack: (String) -> Unit, invalidMsg: String,
        ownMsg: String, ctx: Context, scope: CoroutineScope, pasteKey: MutableState<String>, addKeyOpen: MutableState<Boolean>,
        alreadyMsg: String, addedKeyMsg: String, keys: MutableState<List<Prefs.GuestKey>>, e: Exception,
    ) = runScan(scanner, installHintOpen, snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, keys)
}
