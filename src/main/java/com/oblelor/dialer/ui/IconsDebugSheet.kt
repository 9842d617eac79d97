/*
 * Shows a full-height modal bottom sheet that previews a fixed catalogue of Material outlined
 * icons, each with a label and a Russian context line. IconsDebugSheet splits the catalogue into a
 * head kept in source order and a tail sorted by label. It then renders that single ordering
 * twice: first as a wrapping grid of tiles that all draw at 28 dp, then as full-width rows drawn
 * by IconRow. Each row's icon size comes from iconSizeByName, looked up by the label's first word,
 * with 24 dp as the fallback. Apart from sheet and scroll state the sheet holds no state, and
 * closing is handed to the caller's onDismiss.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.CallReceived
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoMode
import androidx.compose.material.icons.outlined.BatteryAlert
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.DeveloperBoard
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.PermPhoneMsg
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhoneCallback
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.RingVolume
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Rule
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SettingsRemote
import androidx.compose.material.icons.outlined.SettingsSuggest
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material.icons.outlined.Webhook
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Имя иконки → размер в dp для строки списка (по умолчанию 24). */
private val iconSizeByName: Map<String, Int> = mapOf(
    "Add" to 28,
    "Apps" to 28,
    "ArrowBack" to 28,
    "Close" to 28,
    "AutoMode" to 26,
    "Bolt" to 26,
    "DeleteOutline" to 26,
    "DriveFileRenameOutline" to 26,
    "Edit" to 26,
    "List" to 26,
    "Photo" to 26,
    "QrCode" to 26,
    "QrCode2" to 26,
    "Tune" to 26,
    "Contacts" to 20,
    "Call" to 22,
    "Cable" to 24,
    "Cloud" to 26,
    "ContentCopy" to 22,
    "DeveloperBoard" to 24,
    "Hub" to 24,
    "Language" to 24,
    "Link" to 26,
    "Memory" to 24,
    "Phone" to 22,
    "Public" to 24,
    "Router" to 24,
    "SettingsRemote" to 22,
    "Webhook" to 24,
    "MyLocation" to 22,
    "PeopleAlt" to 22,
    "SettingsEthernet" to 22,
    "SettingsPhone" to 22,
    "VpnKey" to 20,
    "Wifi" to 22,
    "LocationOn" to 24,
    "LocationOff" to 26,
    "ExpandLess" to 22,
    "ExpandMore" to 22,
)

/**
 * Отладка иконок в модальном окне.
 * Показывает Compose ImageVector-иконки с именем, контекстом использования и размером.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconsDebugSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true makes the sheet open straight to its expanded height, with no
    // half-height stop, so the long scrolling content starts fully visible. The state is
    // remembered, so it survives recomposition but is created anew each time the sheet enters
    // composition.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each label is shown as written; its part before any marker suffix such as " ⭐📞" or " ✗" is
    // the key for the iconSizeByName lookup. Some names occur twice with different context lines
    // (Policy, Tune, Link). Both entries become separate tiles and rows.
    val allIcons: List<Triple<String, ImageVector, String>> =
        listOf(
            Triple("Call ⭐📞", Icons.Outlined.Call, "тип «Звонок» — классическая трубка"),
            Triple("Phone", Icons.Outlined.Phone, "тип «Звонок» — альтернатива Call"),
            Triple("DeveloperBoard ⭐🔌", Icons.Outlined.DeveloperBoard, "тип «Устройство» — плата с чипом (ESP32)"),
            Triple("Memory", Icons.Outlined.Memory, "тип «Устройство» — чип"),
            Triple("Cable", Icons.Outlined.Cable, "тип «Устройство» — разъём/кабель"),
            Triple("Router", Icons.Outlined.Router, "тип «Устройство» — роутер"),
            Triple("Hub", Icons.Outlined.Hub, "тип «Устройство» — узел"),
            Triple("SettingsRemote", Icons.Outlined.SettingsRemote, "тип «Устройство» — пульт"),
            Triple("Webhook ⭐🌐", Icons.Outlined.Webhook, "тип «URL» — угловой webhook-коннектор"),
            Triple("Language", Icons.Outlined.Language, "тип «URL» — глобус"),
            Triple("Public", Icons.Outlined.Public, "тип «URL» — публичный глобус"),
            Triple("Cloud", Icons.Outlined.Cloud, "тип «URL» — облако"),
            Triple("Link", Icons.Outlined.Link, "тип «URL» — звено цепи"),
            Triple("NotificationsActive ✗", Icons.Outlined.NotificationsActive, "ТЕКУЩАЯ — колокольчик, плохо передаёт смысл"),
            Triple("Tune", Icons.Outlined.Tune, "кандидат — слайдеры (настройка реакции)"),
            Triple("Policy", Icons.Outlined.Policy, "кандидат — щит с галкой (правило/политика)"),
            Triple("RingVolume", Icons.Outlined.RingVolume, "кандидат — трубка + волны (входящий вызов)"),
            Triple("CallReceived", Icons.AutoMirrored.Outlined.CallReceived, "кандидат — стрелка-входящий"),
            Triple("PermPhoneMsg", Icons.Outlined.PermPhoneMsg, "кандидат — трубка с восклицанием"),
            Triple("PhoneCallback", Icons.Outlined.PhoneCallback, "кандидат — трубка со стрелкой «обратно»"),
            Triple("Inbox", Icons.Outlined.Inbox, "кандидат — лоток входящих"),
            Triple("Gavel", Icons.Outlined.Gavel, "кандидат — судейский молоток (вердикт)"),
            Triple("Rule", Icons.Outlined.Rule, "кандидат — линейка с галкой (правило)"),
            Triple("AutoMode ⭐", Icons.Outlined.AutoMode, "кандидат для Автоматизации — авто/круговые стрелки"),
            Triple("Sensors", Icons.Outlined.Sensors, "кандидат — точка + дуги («датчики условий»)"),
            Triple("SettingsSuggest", Icons.Outlined.SettingsSuggest, "кандидат — шестерня со звёздочкой"),
            Triple("Schedule", Icons.Outlined.Schedule, "кандидат — часы с указателем"),
            Triple("TrackChanges", Icons.Outlined.TrackChanges, "кандидат — мишень/crosshair"),
            Triple("Policy", Icons.Outlined.Policy, "кандидат — щит с галкой"),
            Triple("Radar", Icons.Outlined.Radar, "кандидат — радарная развёртка"),
            Triple("SmartToy", Icons.Outlined.SmartToy, "кандидат — робот"),
            Triple("AccessTime", Icons.Outlined.AccessTime, "Время/Интервал (Автоматизация)"),
            Triple("AccountCircle", Icons.Outlined.AccountCircle, "Дефолтный аватар объекта (ActionCard)"),
            Triple("Add", Icons.Outlined.Add, "Добавить объект / ключ / интервал"),
            Triple("Apps", Icons.Outlined.Apps, "Таб «Управление»"),
            Triple("ArrowBack", Icons.AutoMirrored.Outlined.ArrowBack, "Закрыть «Помощь»"),
            Triple("BatteryAlert", Icons.Outlined.BatteryAlert, "Предупреждение OEM-прошивок"),
            Triple("Block", Icons.Outlined.Block, "Режим ключа «выключено»"),
            Triple("Bolt", Icons.Outlined.Bolt, "(legacy — заменено на AutoMode)"),
            Triple("CameraAlt", Icons.Outlined.CameraAlt, "Снимок Wi-Fi сетей"),
            Triple("Close", Icons.Outlined.Close, "Удалить запись / SSID"),
            Triple("Contacts", Icons.Outlined.Contacts, "Добавить объект из контактов"),
            Triple("ContentCopy", Icons.Outlined.ContentCopy, "Копировать координаты / Клонировать ключ / Копировать журнал"),
            Triple("DeleteOutline", Icons.Outlined.DeleteOutline, "Удалить объект / ключ / координаты / геометку"),
            Triple("DeleteSweep", Icons.Outlined.DeleteSweep, "Очистить журнал"),
            Triple("DriveFileRenameOutline", Icons.Outlined.DriveFileRenameOutline, "Переименовать объект (ActionCard)"),
            Triple("Edit", Icons.Outlined.Edit, "Редактировать ключ"),
            Triple("ExpandLess", Icons.Outlined.ExpandLess, "Свернуть карточку"),
            Triple("ExpandMore", Icons.Outlined.ExpandMore, "Развернуть карточку / шеврон dropdown"),
            Triple("Fingerprint", Icons.Outlined.Fingerprint, "Авторизация (Автоматизация)"),
            Triple("HelpOutline", Icons.Outlined.HelpOutline, "Таб «Помощь»"),
            Triple("Link", Icons.Outlined.Link, "Гостевое подключение (список)"),
            Triple("List", Icons.AutoMirrored.Outlined.List, "Таб «Журнал»"),
            Triple("LocationOff", Icons.Outlined.LocationOff, "Нет разрешения геолокации"),
            Triple("LocationOn", Icons.Outlined.LocationOn, "Гео-правило / Добавить геометку (ActionCard)"),
            Triple("MyLocation", Icons.Outlined.MyLocation, "«Использовать текущее положение»"),
            Triple("NotificationsActive", Icons.Outlined.NotificationsActive, "Режим ключа «уведомить»"),
            Triple("PeopleAlt", Icons.Outlined.PeopleAlt, "Таб «Гости»"),
            Triple("Photo", Icons.Outlined.Photo, "Выбрать картинку-аватар (ActionCard)"),
            Triple("QrCode", Icons.Outlined.QrCode, "QR (альтернатива)"),
            Triple("QrCode2", Icons.Outlined.QrCode2, "Показать QR ключа"),
            Triple("QrCodeScanner", Icons.Outlined.QrCodeScanner, "Сканировать приглашение"),
            Triple("Settings", Icons.Outlined.Settings, "Редактировать объект (шестерёнка) / Таб «Настройки»"),
            Triple("Share", Icons.Outlined.Share, "Поделиться ключом / журналом"),
            Triple("TouchApp", Icons.Outlined.TouchApp, "Подтверждение (Автоматизация) / Режим ключа «подтверждать»"),
            Triple("Tune", Icons.Outlined.Tune, "(legacy)"),
            Triple("VpnKey", Icons.Outlined.VpnKey, "Иконка ключа в списке «Гости»"),
            Triple("Wifi", Icons.Outlined.Wifi, "Wi-Fi правило / чип SSID"),
        )

    // With the 68 entries above, take(32) keeps Call through AccessTime as written, and drop(32)
    // leaves the 36 entries from AccountCircle to Wifi. If the catalogue ever had fewer than 32
    // entries, take would return all of it and drop would return an empty list, so nothing throws.
    val shownInFlow = 32  // первые элементы остаются в исходном порядке, остальные — по алфавиту
    val flowIcons = allIcons.take(shownInFlow)
    // sortedBy uses String's natural order, which compares by character code and is
    // case-sensitive: "QrCode2" lands before "QrCodeScanner" because '2' precedes 'S'. The sort is
    // stable, so entries with identical labels keep their source order.
    val listIcons = allIcons.drop(shownInFlow).sortedBy { it.first }
    // Both the tile grid and the row list iterate this one list, so the rows follow it too: the
    // first 32 rows are in source order and only the remaining rows are sorted.
    val orderedAll = flowIcons + listIcons  // итоговый порядок отображения

    // ModalBottomSheet calls onDismiss on a swipe-down or a scrim tap, and the Закрыть button
    // below calls the same callback.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The whole content, grid included, scrolls as one column. The 6 dp spacing applies
        // between every direct child, so the explicit Spacers and bottom paddings below add to it
        // rather than replace it.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The count is allIcons.size, which counts repeated labels separately, so it reads 68
            // even though Policy, Tune and Link each appear twice.
            Text(
                "Иконки UI (${allIcons.size})",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // The bottom padding of 12 dp plus the column's 6 dp spacing separates this hint from
            // the tile grid.
            Text(
                "Сверху — все иконки в ряд для сравнения визуальной массы. Ниже — алфавитный список с подписями.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 12.dp),
            )

            // FlowRow — те же иконки, что в списке ниже
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Here only the label and the icon are used and the context string is ignored.
                // Every tile draws at a fixed 28 dp regardless of iconSizeByName, so all icons are
                // compared at one size.
                orderedAll.forEach { (label, icon, _) ->
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        // Padding is applied before widthIn, so the 78–92 dp bound limits the
                        // inner content and each tile measures 98–112 dp wide including 10 dp on
                        // each side. Labels wider than 92 dp wrap onto more lines.
                        Column(
                            Modifier.padding(horizontal = 10.dp, vertical = 8.dp)
                                .widthIn(min = 78.dp, max = 92.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // contentDescription receives the raw label with its emoji markers,
                            // not the shortened text drawn beneath the icon.
                            Icon(
                                imageVector = icon,
                                contentDescription = label,
                                modifier = Modifier.size(28.dp),
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // The spaced forms are replaced first so that the separating space
                            // goes with the marker: "Call ⭐📞" becomes "Call*📞" and
                            // "NotificationsActive ✗" becomes "NotificationsActive-". Replacing
                            // the bare forms first would give "Call *📞". Only ⭐ and ✗ are
                            // rewritten; other emoji such as 📞 or 🔌 pass through unchanged.
                            Text(
                                label.replace(" ⭐", "*").replace(" ✗", "-")
                                    .replace("⭐", "*").replace("✗", "-"),
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 10.sp,
                                lineHeight = 12.sp,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                            )
                        }
                    }
                }
            }

            // With the column's 6 dp spacing on both sides, this leaves 28 dp between the grid and
            // the first row.
            Spacer(Modifier.height(16.dp))

            // The map is keyed by plain names, so the lookup drops a marker suffix: "Call ⭐📞"
            // gets the 22 listed for "Call", and "AutoMode ⭐" gets 26. Repeated names such as the
            // two "Link" rows get the same size.
            orderedAll.forEach { (name, icon, context) ->
                val sizeDp = iconSizeByName[name.substringBefore(' ')] ?: 24
                // A label with no entry in the map, such as "Radar" or "Gavel", gets the 24 dp
                // fallback. IconRow receives the raw name with its markers, so the list shows
                // "Call ⭐📞" where the grid showed "Call*📞", followed by the resolved size.
                IconRow(name, icon, context, sizeDp)
            }

            Spacer(Modifier.height(20.dp))
            // The button calls onDismiss directly and does not first animate sheetState to hidden.
            TextButton(onClick = onDismiss, Modifier.fillMaxWidth()) { Text("Закрыть") }
            // Together with the 6 dp column spacing, this gives 22 dp below the button at the end
            // of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one full-width row for a single catalogue entry: the icon at the given size inside a fixed
 * slot, then the name with that size and the context line beneath it. The caller resolves sizeDp;
 * IconRow does no lookup and prints whatever value it receives.
 */
@Composable
private fun IconRow(
    name: String,
    icon: ImageVector,
    context: String,
    sizeDp: Int,
) {
    val shape = RoundedCornerShape(10.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Vertical centring keeps the icon slot level with the text block, even when the context
        // line wraps onto several lines.
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The slot is 38 dp whatever sizeDp is, so icons from 20 to 28 dp sit centred in the
            // same place. Every row's text therefore starts at the same offset: 12 dp padding + 38
            // dp + 14 dp spacer = 64 dp from the row's edge.
            Box(
                modifier = Modifier.size(38.dp),
                contentAlignment = Alignment.Center,
            ) {
                // No content description is set here; the name already appears as text in the same
                // row.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(sizeDp.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column whatever width remains after the icon slot and
            // spacer, so a long context line wraps inside the row instead of widening it.
            Column(Modifier.weight(1f)) {
                // The text puts two spaces before the middle dot: name "Link" with sizeDp 26
                // prints "Link  · 26dp".
                Text(
                    name + "  · " + sizeDp + "dp",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    context,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
