/*
 * Creates a new entry of the given type on the server, with special handling for call, device and
 * webhook types. Api calls run in the caller's context, and each UI step is switched to
 * Dispatchers.Main. On first use the phone registers itself as a host and keeps the returned id
 * and secret in Prefs, which every later Api call needs. A device is claimed or registered before
 * the number is added so its id can be linked. Label and webhook details then go to
 * Vault.buildDataCipher, and any exception ends in the error handler.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveObject(
    curType: String,
    curClaimMode: Boolean,
    curClaimCode: String,
    curName: String,
    curPhone: String,
    curWhMode: String,
    curWhUrl: String,
    curWhSecret: String,
    phonePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    savingStep: MutableState<String>,
    ctx: Context,
    loading: MutableState<Boolean>,
    claimError: MutableState<String?>,
    deviceCreds: MutableState<Pair<String, String>?>,
    onCreated: (Pair<String, String>?) -> Unit,
    onError: (String) -> Unit
) {
    try {
        // Register this phone as a host on first use
        if (!Prefs.isHostRegistered) {
            // getString throws if device_id or device_secret is missing, which sends control to
            // the catch block.
            val reg = Api.registerHost("android-host")
            Prefs.deviceId = reg.getString("device_id")
            Prefs.deviceSecret = reg.getString("device_secret")
            withContext(Dispatchers.Main, AddObjectSheetHostRegister(curType, phonePermLauncher))
            delay(500)
        }
        // Both stay null for non-device types, so numberAdd then gets a null device id.
        var pairedDevId: Int? = null
        var newDeviceCreds: Pair<String, String>? = null
        if (curType == "device") {
            withContext(Dispatchers.Main, AddObjectSheetStep2(savingStep))
            val claimResp = if (curClaimMode) {
                Api.deviceClaim(Prefs.deviceId!!, Prefs.deviceSecret!!, curClaimCode)
            } else {
                Api.deviceRegister(Prefs.deviceId!!, Prefs.deviceSecret!!, curName)
            }
            // The default 0 and takeIf turn a missing, zero or negative id into null; for example,
            // -1 becomes null.
            val did = claimResp.optInt("device_id", 0).takeIf { it > 0 }
            if (curClaimMode) {
                // Only claim mode stops on a missing id; register mode goes on with pairedDevId
                // null.
                if (did == null) { withContext(Dispatchers.Main, AddObjectSheetClaimFailed(ctx, loading, savingStep, claimError)); return }
            } else {
                // The credentials are kept only when device_key is non-blank, and an empty secret
                // is still accepted.
                val dKey = claimResp.optString("device_key", "")
                val dSecret = claimResp.optString("device_secret", "")
                if (dKey.isNotBlank()) { newDeviceCreds = Pair(dKey, dSecret); withContext(Dispatchers.Main, AddObjectSheetSetDeviceCreds(dKey, dSecret, deviceCreds)) }
            }
            pairedDevId = did
        }
        withContext(Dispatchers.Main, AddObjectSheetStep3(savingStep))
        // The phone number is sent only for call entries, and the URL and secret only for
        // server-mode webhooks. For example, a phone-mode webhook sends null URL and secret but
        // still sends its mode.
        val resp = Api.numberAdd(Prefs.deviceId!!, Prefs.deviceSecret!!,
            if (curType == "call") curPhone else "", curName, curType,
            if (curType == "webhook" && curWhMode == "server") curWhUrl else null,
            if (curType == "webhook" && curWhMode == "server") curWhSecret else null,
            if (curType == "webhook") curWhMode else null,
            pairedDevId)
        if (resp.optString("error") == "limit_reached") {
            // The limit falls back to 10 when the response omits it, and the return skips all
            // local storage.
            val limit = resp.optInt("limit", 10); withContext(Dispatchers.Main) { showLimitReached(ctx, limit, loading, savingStep) }; return
        }
        val id = resp.optInt("id", 0)
        // A phone-mode webhook keeps its URL and secret locally under "h" plus the id; id 42
        // becomes "h42".
        if (curType == "webhook" && curWhMode == "phone" && id > 0) Prefs.setWebhook("h$id", curWhUrl, curWhSecret)
        // runCatching swallows any failure here, so the number stays created without data_cipher.
        if (id > 0) runCatching {
            val data = mapOf(
                "label" to curName, "phone" to if (curType == "call") curPhone else "",
                "webhook_url" to if (curType == "webhook" && curWhMode == "server") curWhUrl else null,
                "webhook_secret" to if (curType == "webhook" && curWhMode == "server") curWhSecret else null
            )
            Api.numberUpdate(Prefs.deviceId!!, Prefs.deviceSecret!!, id, JSONObject().put("data_cipher", Vault.buildDataCipher(id, data)))
        }
        // newDeviceCreds exists only in register mode with a non-blank key.
        if (curType == "device" && id > 0 && newDeviceCreds != null) Prefs.setDeviceCreds("h$id", newDeviceCreds.first, newDeviceCreds.second)
        // This runs even when id is 0, because only the steps above are gated on id > 0.
        withContext(Dispatchers.Main) { createHostNumber(id, curType, curPhone, curName, curWhMode, pairedDevId, onCreated, loading, savingStep, deviceCreds) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main, AddObjectSheetShowError(onError, ctx, e, loading, savingStep))
    }
}
