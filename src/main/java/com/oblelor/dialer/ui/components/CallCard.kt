/*
 * Renders one saved number as a card with a call button and a collapsible panel for arrival-based
 * auto-dial settings. The geo record for the number is read from Prefs into local state for radius
 * and coordinates, keyed by the number id and a refresh counter. The panel's buttons write the
 * record back to Prefs, then enable, disable or move the geofence through GeoMgr and report the
 * outcome as text through onGeoStatus. Bumping the counter after a write makes the card reload
 * from Prefs, so the shown values match what was stored.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.store.Prefs
import org.json.JSONObject

/**
 * Продвинутая карточка номера.
 * - Левая часть: иконка + имя, телефон под именем.
 * - Справа: IconButton для раскрытия/скрытия блока ГЕО и кнопка «Позвонить».
 * - Раскрытый блок содержит:
 *    * выбор радиуса автозвонка
 *    * кнопки управления слежением за приездом и текущие координаты.
 */
@Composable
fun CallCard(
    ctx: Context,
    numberId: Int,
    phone: String,
    label: String,
    onCall: () -> Unit,
    onGeoStatus: (String) -> Unit
) {
    // Panel open state belongs to this card and starts collapsed; it has no keys, so it survives
    // refreshTick changes.
    var expanded by remember { mutableStateOf(false) }
    // Bumped after saves; as a key of the remembers below, each change rereads Prefs and drops any
    // unsaved slider or coordinate edits.
    var refreshTick by remember { mutableStateOf(0) }

    // Null when Prefs has no record for this number, which makes the defaults below apply.
    val existing: JSONObject? = remember(numberId, refreshTick) { Prefs.getGeo(numberId) }
    // Without a record the slider starts at 30 m; a stored radius of 45 becomes 45.0f.
    var radius by remember(numberId, refreshTick) { mutableStateOf((existing?.optInt("radius") ?: 30).toFloat()) }
    var lat by remember(numberId, refreshTick) { mutableStateOf(existing?.optDouble("lat") ?: 0.0) }
    var lon by remember(numberId, refreshTick) { mutableStateOf(existing?.optDouble("lon") ?: 0.0) }
    // A point at exactly 0.0, 0.0 counts as no point set, so this flag drives the pin icon, the
    // main button label and whether the disable, refresh and coordinate rows appear.
    val hasGeo = lat != 0.0 || lon != 0.0

    val shape = RoundedCornerShape(16.dp)
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    val elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = shape,
        colors = colors,
        elevation = elevation
    ) {
        Column(Modifier.padding(12.dp)) {
            // Верхняя строка: иконка + текст, справа кнопка «ГЕО» и кнопка «Позвонить»
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Phone, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.titleMedium)
                    if (phone.isNotBlank()) {
                        Text(
                            phone,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Only toggles the panel; the icon switches to a pin once coordinates exist.
                IconButton(onClick = { expanded = !expanded }) {
                    Icon(
                        if (hasGeo) Icons.Outlined.PinDrop else Icons.Outlined.ExpandMore,
                        contentDescription = "ГЕО настройки"
                    )
                }

                Spacer(Modifier.width(4.dp))
                // Dialing is left entirely to the caller.
                Button(onClick = onCall) {
                    Icon(Icons.Outlined.Call, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Позвонить")
                }
            }

            if (expanded) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(12.dp))

                // Радиус
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.PinDrop, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Радиус автозвонка: ${radius.toInt()} м",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The range 10 to 100 m with 89 inner steps gives 91 stops, so the slider snaps to
                // whole metres: 10, 11, and so on up to 100.
                Slider(
                    value = radius,
                    onValueChange = { radius = it },
                    valueRange = 10f..100f,
                    steps = 100 - 10 - 1
                )

                Row(verticalAlignment = Alignment.Top) {
                    // Следить за приездом (ставит геофенс и сохраняет координаты)
                    FilledTonalButton(
                        onClick = geoAction@{
                            // Without location permission nothing is saved and no geofence is
                            // touched.
                            if (!Permissions.hasLocationPermission(ctx)) {
                                onGeoStatus("Дай разрешение на геолокацию, затем повтори.")
                                return@geoAction
                            }
                            // On Android 13 and later, a missing notification permission only
                            // posts a hint, and setup still continues.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Permissions.hasNotificationsPermission(ctx)) {
                                onGeoStatus("Рекомендуется разрешить уведомления.")
                            }
                            // Если координат ещё нет — подтянем последние
                            if (lat == 0.0 && lon == 0.0) {
                                // With no point yet, the last known fix from GeoMgr fills lat and
                                // lon before saving; its third value is ignored here.
                                val (lt, ln, _) = GeoMgr.getLastKnownLocation(ctx)
                                lat = lt; lon = ln
                            }
                            // Starts from the stored record so keys this card does not set are
                            // kept, then overwrites the fields it owns.
                            val e = Prefs.getGeo(numberId) ?: JSONObject()
                            e.put("phone", phone)
                            e.put("label", label)
                            e.put("lat", lat)
                            e.put("lon", lon)
                            e.put("radius", radius.toInt())
                            e.put("enabled", true)
                            // The record, marked enabled, is saved before the parameters are
                            // checked, so it stays stored even when no geofence is set.
                            Prefs.setGeo(numberId, e)
                            val okParams = GeoMgr.hasValidParams(lat, lon, radius.toInt())
                            if (okParams) {
                                GeoMgr.setGeofenceForNumber(ctx, numberId, true, lat, lon, radius.toInt())
                                onGeoStatus("Слежение за приездом включено ✅ (следующий заезд вызовет авто-дозвон)")
                            } else {
                                onGeoStatus("Сначала задайте радиус/координаты и повторите.")
                            }
                            // Reloads state from Prefs so radius and coordinates show the values
                            // just written.
                            refreshTick++
                        }
                    ) {
                        Icon(Icons.Outlined.LocationOn, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(if (hasGeo) "Обновить слежение" else "Следить за приездом")
                    }

                    // The disable and refresh buttons exist only once a point is set.
                    if (hasGeo) {
                        Spacer(Modifier.width(8.dp))
                        // Disabling keeps the point and radius in the record with enabled set to
                        // false, so a later tap on the first button re-enables with the same
                        // values; this handler does not bump refreshTick.
                        FilledTonalButton(
                            onClick = {
                                // Отключить геофенс, сохранив точку и радиус
                                val e = Prefs.getGeo(numberId) ?: JSONObject()
                                e.put("phone", phone)
                                e.put("label", label)
                                e.put("lat", lat)
                                e.put("lon", lon)
                                e.put("radius", radius.toInt())
                                e.put("enabled", false)
                                Prefs.setGeo(numberId, e)
                                GeoMgr.setGeofenceForNumber(ctx, numberId, false)
                                onGeoStatus("Слежение за приездом отключено.")
                            }
                        ) {
                            Icon(Icons.Outlined.Close, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Отключить")
                        }

                        Spacer(Modifier.width(8.dp))
                        // Refreshing writes only lat and lon into the record, leaving its other
                        // fields as they were; the geofence is re-registered at the new point only
                        // when the stored record says enabled and the parameters pass GeoMgr's
                        // check. Accuracy is shown rounded to whole metres, so 12.6 becomes 13.
                        OutlinedButton(
                            onClick = {
                                // Обновить текущее местоположение (ручной «геофикс»)
                                val (lt, ln, acc) = GeoMgr.getLastKnownLocation(ctx)
                                lat = lt; lon = ln
                                val e = Prefs.getGeo(numberId) ?: JSONObject()
                                e.put("lat", lat); e.put("lon", lon)
                                Prefs.setGeo(numberId, e)
                                // An active geofence moves to the new point.
                                if (e.optBoolean("enabled") && GeoMgr.hasValidParams(lat, lon, radius.toInt())) GeoMgr.setGeofenceForNumber(ctx, numberId, true, lat, lon, radius.toInt())
                                onGeoStatus("Текущее местоположение записано.\nТочность: ~${"%.0f".format(acc)} м")
                                refreshTick++
                            }
                        ) {
                            Icon(Icons.Outlined.MyLocation, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Обновить координаты")
                        }
                    }
                }

                if (hasGeo) {
                    Spacer(Modifier.height(6.dp))
                    // Five decimals of latitude is about one metre; the format uses the default
                    // locale, so the decimal separator may be a comma.
                    val s1 = "%.5f".format(lat)
                    val s2 = "%.5f".format(lon)
                    Text(
                        "Координаты: $s1, $s2",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
