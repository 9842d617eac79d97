/*
 * Lays out a scrollable catalogue of Material3 controls inside a modal bottom sheet, with each
 * sample preceded by a label from Section. The interactive samples (switch, checkbox, radio group,
 * slider, text fields, tabs, dropdown, dialog) keep their values in remembered local state, so
 * they survive recomposition but start over each time the sheet enters composition again. The
 * slider value also drives the linear progress bar. The chips, navigation items, snackbar and
 * badge have fixed content and do not change when tapped. Closing by gesture, by scrim or by the
 * bottom button always goes through the caller's onDismiss.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Каталог элементов управления Material3 — основные виды кнопок,
 * контролы, карточки, бейджи и т.п. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ControlsDebugSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height with no
    // half-expanded stop, which suits a long scrolling list.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Each var below is delegated to a MutableState, so writing it from a callback recomposes only
    // the readers of that value.
    var switchOn by remember { mutableStateOf(true) }
    var checkOn by remember { mutableStateOf(true) }
    // One Int for the whole radio group keeps exactly one option selected at a time; 0 preselects
    // the first option.
    var radioIdx by remember { mutableStateOf(0) }
    // The default Slider range is 0..1, so 0.4 starts the thumb at 40% of the track and the
    // progress bar at 40% fill.
    var sliderV by remember { mutableStateOf(0.4f) }
    // Starting empty lets the placeholder show once the field is focused; the pre-filled TextField
    // below shows the floated label instead.
    var textFieldOutl by remember { mutableStateOf("") }
    var textField by remember { mutableStateOf("Пример текста") }
    // Must stay within 0..2 to match the three tabs; only tab clicks write it, and each click
    // writes its own index.
    var tabIdx by remember { mutableStateOf(0) }
    // Both opening and closing the menu go through this flag; DropdownMenu only reads it.
    var dropdownOpen by remember { mutableStateOf(false) }
    // The dialog is composed only while this is true, so clearing it removes the dialog entirely.
    var showDialog by remember { mutableStateOf(false) }

    // onDismissRequest fires on swipe-down or a tap on the scrim; the sheet itself holds no
    // visibility flag, so the caller must stop composing it.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Section emits its Text and Spacer straight into this Column, so spacedBy applies around
        // them too. Example: label, 18dp, 4dp spacer, 18dp, then the control, which gives 40dp
        // between a label and its control.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                "Элементы управления",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )

            // ============== Buttons ==============

            Section("Button — основной primary")
            Button(onClick = ControlsDebugSheetButtonNoOp, modifier = Modifier.fillMaxWidth()) {
                Text("Button")
            }

            Section("OutlinedButton — обводка")
            OutlinedButton(onClick = ControlsDebugSheetOutlinedButtonNoOp, modifier = Modifier.fillMaxWidth()) {
                Text("OutlinedButton")
            }

            Section("TextButton — плоская")
            TextButton(onClick = ControlsDebugSheetTextButtonNoOp, modifier = Modifier.fillMaxWidth()) {
                Text("TextButton")
            }

            Section("FilledTonalButton — тональная")
            FilledTonalButton(onClick = ControlsDebugSheetTonalButtonNoOp, modifier = Modifier.fillMaxWidth()) {
                Text("FilledTonalButton")
            }

            // A Button's content lambda is a RowScope, so the icon, spacer and text line up
            // horizontally without an explicit Row.
            Section("Button с иконкой слева")
            Button(onClick = ControlsDebugSheetIconLabelButtonNoOp, modifier = Modifier.fillMaxWidth()) {
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Редактировать")
            }

            Section("Пилюля с иконкой — как в Автоматизации (кастомная)")
            // Modifier order matters here. RoundedCornerShape(50) is 50% corners, which gives
            // fully round ends. Clipping before clickable keeps the ripple inside the pill, and
            // padding after clickable makes the padded area part of the touch target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(50))
                    .clip(RoundedCornerShape(50))
                    .clickable { }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Пилюля", style = MaterialTheme.typography.bodyMedium)
            }

            Section("IconButton — плоская иконка-кнопка")
            // Without the Row, the three icon buttons would stack vertically and each would be
            // spaced by the outer Column's 18dp.
            Row {
                IconButton(onClick = ControlsDebugSheetHomeIconNoOp) {
                    Icon(Icons.Filled.Home, null)
                }
                IconButton(onClick = ControlsDebugSheetSettingsIconNoOp) {
                    Icon(Icons.Filled.Settings, null)
                }
                IconButton(onClick = ControlsDebugSheetAddIconNoOp) {
                    Icon(Icons.Filled.Add, null)
                }
            }

            Section("FloatingActionButton — плавающая")
            FloatingActionButton(onClick = ControlsDebugSheetFabNoOp) {
                Icon(Icons.Filled.Add, null)
            }

            // ============== Toggles ==============

            Section("Switch — on/off выключатель")
            // A Switch only moves when its checked value changes, so the callback must write
            // switchOn back or the switch stays put.
            Switch(checked = switchOn, onCheckedChange = { switchOn = it })

            Section("Checkbox — чекбокс")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = checkOn, onCheckedChange = { checkOn = it })
                Text("Подпись чекбокса")
            }

            Section("RadioButton — радиокнопки")
            Column {
                // Both the whole Row and the RadioButton set radioIdx to i, so tapping the label
                // text selects the option as well. Tapping the selected row again writes the same
                // index and changes nothing.
                listOf("Вариант 1", "Вариант 2", "Вариант 3").forEachIndexed { i, label ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { radioIdx = i },
                    ) {
                        RadioButton(selected = radioIdx == i, onClick = { radioIdx = i })
                        Text(label)
                    }
                }
            }

            Section("Slider — 0..1")
            // Writing sliderV here also recomposes the LinearProgressIndicator further down, which
            // reads the same state.
            Slider(value = sliderV, onValueChange = { sliderV = it })

            // ============== Text fields ==============

            Section("OutlinedTextField — с обводкой")
            // The label floats above the border once the field has focus or text, and the
            // placeholder appears only while the value is empty.
            OutlinedTextField(
                value = textFieldOutl,
                onValueChange = { textFieldOutl = it },
                label = { Text("Имя") },
                placeholder = { Text("Подсказка") },
                modifier = Modifier.fillMaxWidth(),
            )

            Section("TextField — с заливкой")
            TextField(
                value = textField,
                onValueChange = { textField = it },
                label = { Text("Заметка") },
                modifier = Modifier.fillMaxWidth(),
            )

            // ============== Chips ==============

            Section("AssistChip / FilterChip / SuggestionChip")
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // These chips have empty handlers, and FilterChip's selected is the constant true,
                // so tapping any of them changes nothing on screen.
                AssistChip(onClick = {}, label = { Text("Assist") })
                FilterChip(selected = true, onClick = {}, label = { Text("Filter") })
                SuggestionChip(onClick = {}, label = { Text("Suggest") })
            }

            // ============== Containers ==============

            Section("Card — обычная и ElevatedCard")
            // Card and ElevatedCard take the same parameters here, so any visual difference comes
            // only from their default colours and elevation.
            Card(modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier.padding(16.dp)) {
                    Text("Card")
                }
            }
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier.padding(16.dp)) {
                    Text("ElevatedCard")
                }
            }

            Section("Surface — базовая «плашка»")
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Box(modifier = Modifier.padding(16.dp)) {
                    Text("Surface variant color")
                }
            }

            // ============== Tabs ==============

            Section("TabRow — табы")
            // The indicator is drawn under the tab at selectedTabIndex, so tabIdx and each Tab's
            // selected flag must agree; both come from the same state.
            TabRow(selectedTabIndex = tabIdx) {
                listOf("Один", "Два", "Три").forEachIndexed { i, label ->
                    Tab(selected = tabIdx == i, onClick = { tabIdx = i }, text = { Text(label) })
                }
            }

            // ============== Navigation ==============

            Section("NavigationBar — нижняя навигация")
            // Selection is hard-coded: the first item always shows as selected and the empty
            // onClick handlers never change that.
            NavigationBar {
                NavigationBarItem(
                    selected = true,
                    onClick = {},
                    icon = { Icon(Icons.Filled.Home, null) },
                    label = { Text("Главная") },
                )
                NavigationBarItem(
                    selected = false,
                    onClick = {},
                    icon = { Icon(Icons.Filled.Settings, null) },
                    label = { Text("Настройки") },
                )
            }

            // ============== Indicators ==============

            Section("LinearProgressIndicator — линейный")
            // The lambda form of progress reads sliderV when the bar is drawn. Example: with the
            // slider at 0.75 the bar is three quarters full.
            LinearProgressIndicator(
                progress = { sliderV },
                modifier = Modifier.fillMaxWidth(),
            )

            Section("CircularProgressIndicator — круговой")
            // With no progress argument the indicator is indeterminate and keeps animating while
            // it is on screen.
            CircularProgressIndicator()

            // ============== Dropdown menu ==============

            Section("DropdownMenu — выпадающее меню")
            // The Box gives the DropdownMenu an anchor, so the menu opens at the button rather
            // than at the top of the column.
            Box {
                OutlinedButton(onClick = { dropdownOpen = true }) {
                    Text("Открыть меню")
                }
                // Choosing any item and tapping outside both clear dropdownOpen; none of the items
                // does anything else.
                DropdownMenu(
                    expanded = dropdownOpen,
                    onDismissRequest = { dropdownOpen = false },
                ) {
                    DropdownMenuItem(text = { Text("Пункт 1") }, onClick = { dropdownOpen = false })
                    DropdownMenuItem(text = { Text("Пункт 2") }, onClick = { dropdownOpen = false })
                    DropdownMenuItem(text = { Text("Пункт 3") }, onClick = { dropdownOpen = false })
                }
            }

            // ============== Dialog ==============

            Section("AlertDialog — модальный диалог")
            Button(onClick = { showDialog = true }) { Text("Показать диалог") }
            // The dialog's outside-tap, "Да" and "Нет" paths all just set showDialog to false, so
            // none of them leads to any further action.
            if (showDialog) {
                AlertDialog(
                    onDismissRequest = { showDialog = false },
                    title = { Text("Заголовок диалога") },
                    text = { Text("Тело диалога с описанием действия.") },
                    confirmButton = {
                        TextButton(onClick = { showDialog = false }) { Text("Да") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDialog = false }) { Text("Нет") }
                    },
                )
            }

            // ============== Snackbar ==============

            Section("Snackbar — плашка внизу экрана")
            // Composed inline as a static sample, not through a SnackbarHost, so it never times
            // out or slides away.
            Snackbar(modifier = Modifier.fillMaxWidth()) {
                Text("Сообщение об операции")
            }

            // ============== Misc ==============

            Section("HorizontalDivider — разделитель")
            HorizontalDivider()

            Section("Badge / BadgedBox")
            // The badge content is the fixed text "3"; BadgedBox places it over the corner of the
            // icon.
            BadgedBox(badge = { Badge { Text("3") } }) {
                Icon(Icons.Filled.Home, contentDescription = null)
            }

            Section("Цветной кружок с иконкой (rule-card header)")
            // Clipping to CircleShape before background makes the fill round; in the reverse order
            // the background would paint as a square.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE5B409)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }

            // Together with the Column's 18dp spacing on both sides, this spacer puts 56dp between
            // the last sample and the close button.
            Spacer(Modifier.height(20.dp))
            // Calls the same onDismiss the sheet uses for swipe and scrim dismissal, so the caller
            // handles every way of closing in one place.
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text("Закрыть")
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Emits two children into the caller's layout instead of wrapping them in its own Column, so the
 * parent's arrangement spaces them.
 */
@Composable
private fun Section(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Medium,
    )
    // This adds to whatever spacing the parent applies: in ControlsDebugSheet it sits between two
    // 18dp gaps, while in a Column without spacing it would be the only gap.
    Spacer(Modifier.height(4.dp))
}
