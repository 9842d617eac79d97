/*
 * Runs the guest side of the dialer as a single Compose screen, with the access key, connection
 * state, host presence, number list and last status line held in remembered state. One remembered
 * WsClient turns server messages into updates of that state, and `connect` starts each session. On
 * first composition the screen checks location permission and reconnects with any stored key. The
 * current state picks the status badge text and colour, and chooses whether the key form or the
 * number actions are shown. The socket is closed when the screen leaves composition, or through
 * the end-session button.
 */
package com.oblelor.dialer.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.oblelor.dialer.net.WsClient
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.CallCard
import com.oblelor.dialer.ui.components.SectionHeader
import com.oblelor.dialer.ui.components.StatusBadge
import com.oblelor.dialer.ui.theme.errRed
import com.oblelor.dialer.ui.theme.infoSlate
import com.oblelor.dialer.ui.theme.okGreen
import com.oblelor.dialer.ui.theme.warnAmber
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestScreen(nav: NavController) {
    val ctx = LocalContext.current
    // Seeded from Prefs, falling back to an empty string, so a guest with no stored key stays
    // blank and sees the form without auto-connecting.
    var userKey by remember { mutableStateOf(Prefs.userKey ?: "") }
    var state by remember { mutableStateOf(GuestState.DISCONNECTED) }
    // Kept apart from `state` so that `guest_ok` can choose ONLINE or HOST_OFFLINE from a
    // `host_status` that arrived earlier.
    var hostOnline by remember { mutableStateOf(false) }
    var numbers by remember { mutableStateOf<List<GuestNumber>>(emptyList()) }
    var label by remember { mutableStateOf("") }
    var lastCall by remember { mutableStateOf("") }

    // Remembered so the same client and callbacks survive recomposition. Its `onState` callback
    // drops to DISCONNECTED on states starting with "error" or "closed", except after AUTH_FAIL,
    // so a refused key keeps its badge.
    val ws = remember {
        WsClient(
            onMessage = { msg ->
                when (msg.optString("type")) {
                    "host_status" -> {
                        // A message without an `online` field counts as offline.
                        hostOnline = msg.optBoolean("online", false)
                        // Before `guest_ok` has filled `numbers`, the state is left alone, so a
                        // host status arriving mid-handshake does not replace CONNECTING.
                        if (numbers.isNotEmpty()) {
                            state = if (hostOnline) GuestState.ONLINE else GuestState.HOST_OFFLINE
                        }
                    }
                    "guest_ok" -> {
                        // A missing array yields an empty list. An entry lacking `id` or `label`
                        // makes getInt/getString throw a JSONException.
                        val arr = msg.optJSONArray("numbers")
                        val list = mutableListOf<GuestNumber>()
                        if (arr != null) for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            list += GuestNumber(o.getInt("id"), o.getString("label"))
                        }
                        numbers = list
                        label = msg.optString("label")
                        // For example, an earlier `host_status` with online=true followed by
                        // `guest_ok` gives ONLINE, while no earlier status gives HOST_OFFLINE.
                        state = if (hostOnline) GuestState.ONLINE else GuestState.HOST_OFFLINE
                    }
                    "numbers_update" -> {
                        // Parsed the same way as in `guest_ok`, but only the list and the status
                        // line change; the connection state stays as it is.
                        val arr = msg.optJSONArray("numbers")
                        val list = mutableListOf<GuestNumber>()
                        if (arr != null) for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            list += GuestNumber(o.getInt("id"), o.getString("label"))
                        }
                        numbers = list
                        lastCall = "Список номеров обновлён"
                    }
                    "call_status" -> {
                        // optString gives an empty string for a missing `status`, which hides the
                        // status line because it is drawn only when non-empty.
                        lastCall = msg.optString("status")
                    }
                    "error" -> {
                        // Only these two reasons change state; any other error reason is ignored
                        // here.
                        when (msg.optString("reason")) {
                            "bad_key", "auth" -> state = GuestState.AUTH_FAIL
                        }
                    }
                }
            },
            onState = { st ->
                if ((st.startsWith("error") || st.startsWith("closed")) && state != GuestState.AUTH_FAIL)
                    state = GuestState.DISCONNECTED
            }
        )
    }

    // Keyed on Unit, so the socket is closed once, when GuestScreen leaves composition.
    DisposableEffect(Unit) {
        onDispose { ws.close() }
    }

    // Saves the key before connecting, so a later launch reconnects with it. State is set to
    // CONNECTING first, so the badge changes at once.
    fun connect(k: String) {
        Prefs.userKey = k
        state = GuestState.CONNECTING
        ws.connect()
        // The hello carrying the key is sent from a new thread after a fixed 500 ms pause
        // following `ws.connect()`.
        Thread {
            Thread.sleep(500)
            ws.send(JSONObject().put("type", "guest_hello").put("user_key", k))
        }.start()
    }

    // Runs once on first composition. With no permission and a stored key, state becomes
    // NO_LOCATION and is then replaced by CONNECTING inside `connect`.
    LaunchedEffect(Unit) {
        val hasLoc = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasLoc) state = GuestState.NO_LOCATION
        if (userKey.isNotBlank()) connect(userKey)
    }

    // Maps each state to the badge's colour, title and subtitle.
    val (dotColor, title, sub) = when (state) {
        GuestState.ONLINE -> Triple(okGreen, "Готов", "Хозяин в сети, можно открывать")
        GuestState.HOST_OFFLINE -> Triple(errRed, "Хозяин не в сети", "Подождите, телефон-хост недоступен")
        GuestState.CONNECTING -> Triple(warnAmber, "Подключение...", "Соединяемся с сервером")
        GuestState.AUTH_FAIL -> Triple(errRed, "Доступ закрыт", "Ключ отозван или неверный")
        GuestState.NO_LOCATION -> Triple(warnAmber, "Нет геолокации", "Авто-открытие не будет работать")
        GuestState.DISCONNECTED -> Triple(infoSlate, "Не подключено", "Введите ключ доступа")
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("ObleLor Dialer — Гость") }) }
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            StatusBadge(color = dotColor, title = title, subtitle = sub)

            Spacer(Modifier.height(20.dp))

            // The form shows while no session runs: disconnected, refused, no location yet, or a blank key.
            if (state == GuestState.DISCONNECTED || state == GuestState.AUTH_FAIL || state == GuestState.NO_LOCATION || userKey.isBlank()) {
                ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Введите ключ доступа", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = userKey,
                            onValueChange = { userKey = it },
                            label = { Text("Ключ доступа") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        // Disabled while the key is blank, so `connect` is never called with an
                        // empty key from here.
                        Button(
                            enabled = userKey.isNotBlank(),
                            onClick = { connect(userKey) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Подключиться") }
                    }
                }
            } else {
                // Подключены: действия по номерам и завершение сессии
                if (numbers.isNotEmpty()) {
                    SectionHeader("Действия")
                    // Each card is identified to the server only by its numeric id. The phone
                    // number itself is passed as an empty string.
                    numbers.forEach { n ->
                        CallCard(
                            ctx = ctx,
                            numberId = n.id,
                            number = "",
                            label = n.label,
                            onCall = {
                                if (state == GuestState.ONLINE) {
                                    ws.send(JSONObject().put("type", "call").put("number_id", n.id))
                                    lastCall = "Запрос отправлен"
                                } else lastCall = "Хозяин не в сети"
                            },
                            onError = { lastCall = it }
                        )
                    }
                    // Holds whichever came last: a server status, a local send result, or an error
                    // from the card.
                    if (lastCall.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            lastCall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))
                // Clears the stored key and mode, then navigates to "select". Popping "guest"
                // inclusively removes this screen from the back stack, so Back does not return to
                // the ended session.
                OutlinedButton(
                    onClick = {
                        ws.close()
                        Prefs.userKey = null
                        Prefs.resetMode()
                        nav.navigate("select") { popUpTo("guest") { inclusive = true } }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Завершить сессию") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
