/*
 * Renders one action as a card and fires actions. ActionCard reads the label override, snapshot
 * config and inline status from Prefs and AppState; its button either calls onFire or opens a call
 * confirmation that goes through ConfirmCallAction. fireAction routes by type and source:
 * Bluetooth objects, direct calls via fireCallNow, phone-mode webhooks via postWebhook, and the
 * rest through Api. The call and non-Bluetooth paths end in reportFire, which sets a timed inline
 * status that ActionCard removes when it expires, and writes a journal line.
 */
package com.oblelor.dialer.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.oblelor.dialer.R
import com.oblelor.dialer.ble.BleSound
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.ActionSource
import com.oblelor.dialer.data.ActionState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.Journal
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.net.Net
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.TriggerLearning
import com.oblelor.dialer.ui.EmptyRowAction
import com.oblelor.dialer.ui.ObjectAvatarBadge
import com.oblelor.dialer.ui.dragHandleIcon
import com.oblelor.dialer.ui.fireBleObject
import com.oblelor.dialer.ui.fireGuestBleObject
import com.oblelor.dialer.ui.theme.warnAmber
import com.oblelor.dialer.util.SoundPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One action's card: drag handle, avatar, label (label override first), source, the camera toggle
 * where a snapshot is set, and the fire button (a call asks first); below it the stream and the
 * status (the inline status while it lasts, else the state of an action that is not ready).
 */
@Composable
fun ActionCard(
    action: Action,
    onFire: () -> Unit,
    dragHandle: Modifier = Modifier,
    snack: (String) -> Unit = NoOpSnack,
) {
    val ctx = LocalContext.current
    val confirmOpen = remember { mutableStateOf(false) }
    val streamOpen = remember { mutableStateOf(false) }
    // Incremented on a timer while the stream is open, and passed to ActionCardStream.
    val streamTick = remember { mutableStateOf(0) }
    // Resolved during composition because stringResource cannot be called from the confirm click
    // callback.
    val sentMsg = stringResource(R.string.action_request_sent)
    // Reading the version recomposes the card when a label override changes.
    AppState.overridesVersion.value
    // A non-null first element of the override replaces the original label.
    val label = Prefs.getOverride(action.key).first ?: action.originalLabel
    // A guest action reads its received key's snapshot, and none if guestLocalId is null; an own
    // action reads it by number id. A config counts only when it is enabled and its URL is not
    // blank; otherwise there is no camera toggle and no stream.
    val snapCfg = (if (action.source == ActionSource.GUEST) action.guestLocalId?.let { Prefs.getIncomingSnapshot(it, action.numberId) }
        else Prefs.getSnapshot(action.numberId))?.takeIf { it.enabled && it.url.isNotBlank() }
    val inline = AppState.inlineStatuses[action.key]
    // The inline status is dropped when it expires, unless a newer one replaced it.
    if (inline != null) LaunchedEffect(inline) {
        // A status already past its expiry gives a negative delay, which returns at once.
        delay(inline.expiresAtMs - System.currentTimeMillis())
        // The equality check keeps a newer status, set in the meantime, from being removed.
        if (AppState.inlineStatuses[action.key] == inline) AppState.inlineStatuses.remove(action.key)
    }
    // Only READY gives no state text. Any other state tints the card amber and, when no inline
    // status is active, shows as a warning.
    val stateText = when (action.state) {
        ActionState.READY -> null
        ActionState.OFFLINE -> stringResource(R.string.host_status_offline)
        ActionState.AUTH_FAIL -> "Access denied"
        ActionState.CONNECTING -> "Connecting…"
    }
    // An inline status takes priority over the state text, which is always shown at level
    // "warning".
    val shown = inline?.let { it.text to it.level } ?: stateText?.let { it to "warning" }
    // An open image stream reloads every intervalSec seconds.
    if (streamOpen.value && snapCfg != null) LaunchedEffect(snapCfg.intervalSec) {
        // An intervalSec of 0 is raised to 1 second. The loop is cancelled when the stream closes
        // or the interval changes, because LaunchedEffect leaves or restarts.
        while (true) { delay(snapCfg.intervalSec.coerceAtLeast(1) * 1000L); streamTick.value++ }
    }

    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = if (stateText == null) CardDefaults.cardColors()
            else CardDefaults.cardColors(containerColor = warnAmber.copy(alpha = 0.12f)),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The handle's click does nothing; dragging comes from the dragHandle modifier
                // passed in.
                IconButton(onClick = EmptyRowAction, modifier = dragHandle, content = dragHandleIcon())
                ObjectAvatarBadge(action.key, ctx, snack, compact = true)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (action.source == ActionSource.GUEST) action.sourceLabel.ifBlank { stringResource(R.string.action_source_guest) }
                        else stringResource(R.string.action_source_own),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (snapCfg != null) IconButton(onClick = ToggleStreamOpen(ctx, action, snapCfg, streamOpen)) {
                    StreamToggleIcon(
                        if (streamOpen.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )()
                }
                // Only a call from an own host asks first; a guest's call action fires straight
                // through onFire.
                val isCall = action.type == "call" && action.source == ActionSource.HOST_OWN
                // The manual tap is recorded before firing or confirming, so it counts even if the
                // user then cancels the call.
                FilledTonalButton(onClick = { TriggerLearning.recordManualTap(action.key); if (isCall) confirmOpen.value = true else onFire() }) {
                    Text(stringResource(if (isCall) R.string.btn_call else R.string.btn_open))
                }
            }
            AnimatedVisibility(streamOpen.value) { ActionCardStream(snapCfg, action, streamTick, ctx)(this) }
            // bgAmber follows the action state, not whether the shown text is an inline status.
            AnimatedVisibility(shown != null) { ActionCardStatus(shown, bgAmber = stateText != null) }
        }
    }

    // Dismissing and Cancel both go through CloseCallConfirm. The confirm button passes the phone,
    // empty when null, as a lambda.
    if (confirmOpen.value) AlertDialog(
        onDismissRequest = CloseCallConfirm(confirmOpen),
        title = { Text(stringResource(R.string.confirm_title)) },
        text = { Text(stringResource(R.string.confirm_text_intro) + "\n$label  ${action.phone.orEmpty()}") },
        confirmButton = {
            TextButton(ConfirmCallAction(confirmOpen, action, sentMsg, ctx) { action.phone.orEmpty() }) {
                Text(stringResource(R.string.btn_call))
            }
        },
        dismissButton = { TextButton(CloseCallConfirm(confirmOpen)) { Text(stringResource(R.string.btn_cancel)) } },
    )
}

/**
 * Starts the phone call of a call action (ACTION_CALL for the number [onCall] gives); the result
 * shows on the card and in the journal. With [hangupSec] above 0 and ANSWER_PHONE_CALLS granted,
 * the call is ended after that many seconds.
 */
@SuppressLint("MissingPermission")
internal fun fireCallNow(
    action: Action, sentMsg: String, ctx: Context, onCall: () -> String, hangupSec: Int = Prefs.getNumberHangup(action.numberId),
) {
    // err stays null when the call starts. Any exception, such as the SecurityException of a
    // missing call permission, gives the fixed no-permission message.
    val err = try {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the call.
        ctx.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + onCall())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        SoundPlayer.playEvent(ctx, "incall")
        // Auto hang-up needs both a positive delay and ANSWER_PHONE_CALLS; without either, the
        // call just continues.
        if (hangupSec > 0 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED)
            @Suppress("DEPRECATION")
            Handler(Looper.getMainLooper()).postDelayed({ ctx.getSystemService(TelecomManager::class.java)?.endCall() }, hangupSec * 1000L)
        null
    } catch (e: Exception) {
        ctx.getString(R.string.action_no_call_perm)
    }
    // The result is shown and logged whether or not the call started.
    reportFire(ctx, action, sentMsg, err)
}

/**
 * Fires an action by its type: a lock through fireBleObject/fireGuestBleObject, an own call at once,
 * a phone-mode webhook by a POST from this phone; the rest (server-mode webhooks, devices and every
 * received object) through the server, received ones with the key's user key.
 */
internal suspend fun fireAction(ctx: Context, action: Action, hangupSec: Int = Prefs.getNumberHangup(action.numberId)) {
    val sentMsg = ctx.getString(R.string.action_request_sent)
    // Bluetooth actions return right after dispatch. A guest lock is matched by both its local key
    // id and bleId, an own lock by id, and an action with no match does nothing.
    if (action.type == "ble") {
        if (action.source == ActionSource.GUEST) AppState.guestBleObjects
            .firstOrNull { it.localKeyId == action.guestLocalId && it.bleId == action.numberId }?.let { fireGuestBleObject(ctx, it, action) }
        else AppState.bleObjects.firstOrNull { it.id == action.numberId }?.let { fireBleObject(ctx, it, action) }
        return
    }
    // An own call skips the network and the success or error sounds below.
    if (action.type == "call" && action.source == ActionSource.HOST_OWN) return fireCallNow(action, sentMsg, ctx, { action.phone.orEmpty() }, hangupSec)
    // info may be null. A webhook then counts as phone mode, using the URL and secret from Prefs
    // for the action key, or empty strings if there are none.
    val info = AppState.hostNumbers.firstOrNull { it.id == action.numberId }
    // The network work runs on Dispatchers.IO. Any exception becomes the error text: its message,
    // or else the exception's class name.
    val err = withContext(Dispatchers.IO) {
        try {
            val r = when {
                // first throws if no stored guest key has this local id, and that message becomes
                // the error text.
                action.source == ActionSource.GUEST -> Api.keyFire(
                    Prefs.guestKeys.first { it.localId == action.guestLocalId }.key, action.numberId)
                action.type == "webhook" && info?.webhookMode != "server" -> {
                    val (url, secret) = Prefs.getWebhook(action.key) ?: (info?.webhookUrl.orEmpty() to info?.webhookSecret.orEmpty())
                    postWebhook(url, secret, action)
                }
                else -> Api.numberFire(Prefs.deviceId.orEmpty(), Prefs.deviceSecret.orEmpty(), action.numberId)
            }
            // A non-empty "error" field marks failure. postWebhook's empty object has none, so a
            // webhook that does not throw counts as success.
            r.optString("error").ifEmpty { null }
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
    }
    // The sound follows err, then the result is shown and logged.
    if (err == null) BleSound.playSuccess(ctx) else BleSound.playError(ctx)
    reportFire(ctx, action, sentMsg, err)
}

/** POSTs a phone-mode webhook: the action as JSON, its secret in X-Webhook-Secret; a failed status throws. */
private fun postWebhook(url: String, secret: String, action: Action): JSONObject {
    // ts is whole seconds since the epoch.
    val body = JSONObject().put("key", action.key).put("label", action.originalLabel).put("ts", System.currentTimeMillis() / 1000)
    // The secret header is sent only when the secret is not blank.
    val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .apply { if (secret.isNotBlank()) header("X-Webhook-Secret", secret) }.build()
    // A non-2xx status throws IOException with the code, for example "HTTP 500", which fireAction
    // turns into the error text. use closes the response either way.
    Net.client.newCall(req).execute().use { if (!it.isSuccessful) throw java.io.IOException("HTTP ${it.code}") }
    // A successful post yields an empty object, which carries no error field.
    return JSONObject()
}

/** Shows a fire's result on the card for 3.5 s and logs it, a failure with its reason. */
private fun reportFire(ctx: Context, action: Action, sentMsg: String, err: String?) {
    // Success shows the shared sent message; a failure wraps err in the action_error_with text.
    if (err == null) AppState.setInlineStatus(action.key, sentMsg, "success")
    else AppState.setInlineStatus(action.key, ctx.getString(R.string.action_error_with, err), "error")
    // The journal uses the original label, not the override, and appends the error in parentheses
    // on failure, for example "Gate (HTTP 500)".
    Journal.log(ctx.getString(R.string.journal_who_me), if (err == null) action.originalLabel else "${action.originalLabel} ($err)", action.key)
}
