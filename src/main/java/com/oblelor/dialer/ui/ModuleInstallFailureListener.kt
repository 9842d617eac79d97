/*
 * Bridges a Play services task failure callback to GuestKeyScan.onScanFailure, forwarding the
 * scanner, dialog states, messages, context, scope and key list captured at construction, together
 * with the exception.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor value is passed through unchanged, with the exception appended last.
 */
class ModuleInstallFailureListener(val scanner: GmsBarcodeScanner, val installHintOpen: MutableState<Boolean>, val snack: Function1<String, Unit>, val invalidMsg: String, val ownMsg: String, val ctx: Context, val scope: CoroutineScope, val pasteKey: MutableState<String>, val addKeyOpen: MutableState<Boolean>, val alreadyMsg: String, val addedKeyMsg: String, val keys: MutableState<List<Prefs.GuestKey>>) : OnFailureListener { override fun onFailure(e: Exception) { GuestKeyScan.onScanFailure(scanner, installHintOpen, snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, keys, e) } }
