/*
 * Handles a click by building a scanner limited to QR codes and asking Play services to install
 * the module that scanner needs. When the install request completes, a success or failure handler
 * takes over, and both receive the same scanner, hint state, messages, scope, paste and add-key
 * states and key list.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.CoroutineScope

internal class ScanKeyClick(
    private val ctx: Context, private val installHintOpen: MutableState<Boolean>,
    private val snack: (String) -> Unit, private val invalidMsg: String, private val ownMsg: String,
    private val scope: CoroutineScope,
    private val pasteKey: MutableState<String>, private val addKeyOpen: MutableState<Boolean>,
    private val alreadyMsg: String, private val addedKeyMsg: String, private val keys: MutableState<List<Prefs.GuestKey>>,
) : () -> Unit {
    override fun invoke() {
        // The local launch helper is called once, right away.
        fun launch() {
            // Only QR codes are reported; other barcode formats are ignored.
            val scanner = GmsBarcodeScanning.getClient(ctx,
                GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                        Barcode.FORMAT_QR_CODE
                    ).build())
            val client = ModuleInstall.getClient(ctx)
            val req = ModuleInstallRequest.newBuilder().addApi(scanner).build()
            // The task reports to the success listener when the module is available and to the
            // failure listener when the request fails.
            client.installModules(req)
                .addOnSuccessListener(ModuleInstallSuccessHandler(scanner, installHintOpen, snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, keys))
                .addOnFailureListener(ModuleInstallFailureListener(scanner, installHintOpen, snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, keys))
        }
        launch()
    }
}
