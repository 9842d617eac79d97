/*
 * Saves the edit form for one number: invoke marks the form as saving, copies every field out of
 * its MutableState, then does the work in saveScope. Server-mode webhook fields and an encrypted
 * data_cipher go into one JSON patch sent by Api.numberUpdate, and bundles are rebuilt after it.
 * Phone-mode webhooks and call hangup delays are stored only locally through Prefs. The result
 * returns on the main thread through saveSucceeded or saveFailed, which are given savingState.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class EditObjectSaveAction(
    private val savingState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val whUrlState: MutableState<String>,
    private val whSecretState: MutableState<String>,
    private val hangupEnabledState: MutableState<Boolean>,
    private val hangupSecState: MutableState<Int>,
    private val snapCfgState: MutableState<Prefs.SnapshotConfig>,
    private val number: HostNumberInfo,
    private val actionKey: String,          // pre webhook.phone override
    private val context: Context,
    private val snack: (String) -> Unit,
    private val savedMsg: String,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The flag is raised before the coroutine starts so the button label changes at once, and
        // the reads below fix the values sent even if the user keeps typing.
        savingState.value = true
        val name = nameState.value
        val phone = phoneState.value
        val whUrl = whUrlState.value
        val whSecret = whSecretState.value
        val hangupEnabled = hangupEnabledState.value
        val hangupSec = hangupSecState.value
        val snapCfg = snapCfgState.value
        saveScope.launch {
            try {
                val patch = JSONObject()
                // Only server-mode webhooks send the plain URL and secret, so for any other type
                // the patch starts empty.
                if (number.type == "webhook" && number.webhookMode == "server") {
                    patch.put("webhook_url", whUrl)
                    patch.put("webhook_secret", whSecret)
                }

                // Failures in this block are swallowed where the plain webhook fields still go up, so
                // a bad override, snapshot or cipher build never blocks them; with nothing else to
                // send, the failure ends in saveFailed.
                try {
                    val ov = Prefs.getOverride("h${number.id}")
                    // A stored avatar source starting with preset: is kept as it is, any other
                    // value becomes file, and no override gives null.
                    val avType = ov.second?.let { if (it.startsWith("preset:")) it else "file" }
                    // The snapshot settings are stored locally before the cipher is built, so they
                    // are kept even if a later step fails.
                    Prefs.setSnapshot(number.id, snapCfg)
                    // [fcm-debug] dump pred Vault.build aby sme videli co ide v cipher
                    try {
                        // Any failure writing this log line is ignored, so it never affects the
                        // save.
                        val f = File(context.filesDir, "fcm.log")
                        f.appendText(
                            "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} SAVE nid=${number.id} " +
                            "snap.enabled=${snapCfg.enabled} snap.url='${snapCfg.url.take(60)}'\n"
                        )
                    } catch (_: Throwable) {}
                    // The phone is an empty string unless the type is call, and both webhook
                    // fields are null unless the webhook is server-mode.
                    val cipherFields = mapOf(
                        "label"          to name,
                        "phone"          to if (number.type == "call") phone else "",
                        "webhook_url"    to if (number.type == "webhook" && number.webhookMode == "server") whUrl else null,
                        "webhook_secret" to if (number.type == "webhook" && number.webhookMode == "server") whSecret else null,
                        "avatar_type"    to avType,
                        "snap_on"        to if (snapCfg.enabled) 1 else 0,
                        "snap_url"       to snapCfg.url,
                        "snap_auth"      to snapCfg.authType,
                        "snap_val"       to snapCfg.authValue,
                        "snap_hdr"       to snapCfg.authHeader,
                        "snap_int"       to snapCfg.intervalSec,
                        "snap_when"      to snapCfg.showWhen,
                        "snap_ct"        to snapCfg.contentType,
                    )
                    patch.put("data_cipher", Vault.buildDataCipher(number.id, cipherFields))
                } catch (e: Throwable) { if (patch.length() == 0) throw e /* cipher fail = nezasragaj druhe polia */ }

                // A failed cipher with nothing else to send has ended in saveFailed above, so the
                // patch holds the cipher, the webhook fields or both.
                if (patch.length() > 0) {
                    // If either device credential is null, the resulting exception ends in
                    // saveFailed.
                    Api.numberUpdate(Prefs.deviceId!!, Prefs.deviceSecret!!, number.id, patch)
                    Vault.rebuildBundlesForNumber(number.id)
                }
                // Phone-mode webhooks are kept only on the device under actionKey and never enter
                // the patch.
                if (number.type == "webhook" && number.webhookMode == "phone") {
                    Prefs.setWebhook(actionKey, whUrl, whSecret)
                }
                if (number.type == "call") {
                    // A disabled hangup is stored as 0, so enabled with 30 stores 30 and disabled
                    // stores 0 whatever the chosen seconds.
                    Prefs.setNumberHangup(number.id, if (hangupEnabled) hangupSec else 0)
                }
                withContext(Dispatchers.Main) {
                    saveSucceeded(number, phone, name, snack, savedMsg, onDismiss, savingState)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { saveFailed(snack, context, e, savingState) }
            }
        }
    }
}
