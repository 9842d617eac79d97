package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.CoroutineScope

/** Starts the scan once the scanner module install has succeeded. */
internal class ModuleInstallSuccessHandler(private val scanner: GmsBarcodeScanner, private val installHintOpen: MutableState<Boolean>, private val snack: Function1<String, Unit>, private val invalidMsg: String, private val ownMsg: String, private val ctx: Context, private val scope: CoroutineScope, private val pasteKey: MutableState<String>, private val addKeyOpen: MutableState<Boolean>, private val alreadyMsg: String, private val addedKeyMsg: String, private val keys: MutableState<List<Prefs.GuestKey>>) : Function1<ModuleInstallResponse, Unit> { override fun invoke(response: ModuleInstallResponse) { GuestKeyScan.runScan(scanner, installHintOpen, snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, keys) } }
