/*
 * Builds the two panel bodies of the corridor map: a header with close, title, an optional save
 * button and a hint line, and a tools panel with a route counter, the start/finish drawing button
 * and the delete and relocate actions. Both read and mutate Compose state objects handed in by the
 * caller: the gate point, finished lines, stroke offsets, the drawing and relocate flags and a
 * version counter. Changes made here therefore trigger recomposition wherever that state is read.
 * In read-only mode the save button and all editing controls are hidden, and the header shows a
 * fixed hint instead.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.theme.okGreen
import com.oblelor.dialer.ui.theme.warnAmber
import org.osmdroid.util.GeoPoint

/**
 * Содержимое плашки: заголовок с кнопками закрытия и сохранения,
 * под ним подсказка.
 */
internal class CorridorMapColumnContent(
    private val readOnly: Boolean,
    private val gate: MutableState<GeoPoint?>,
    private val lines: SnapshotStateList<List<GeoPoint>>,
    private val onDismiss: () -> Unit,
    private val onSave: (Prefs.GeoPoint, List<List<Prefs.GeoPoint>>) -> Unit,
    private val drawingDelegate: MutableState<Boolean>,
    private val relocateDelegate: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) = with(columnScope) {
        // The title takes weight 1f, so it fills the space between the close button and the save
        // button and pushes save to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlateIcon(Icons.Outlined.Close, "Закрыть", onClick = onDismiss)
            Text(
                "Маршруты приближения",
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                color = Color.White, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (!readOnly) {
                FilledIconButton(
                    onClick = save@{
                        // Saving needs a gate point; with none set, the tap does nothing and
                        // onSave is not called.
                        val point = gate.value ?: return@save
                        // Converts each osmdroid point to Prefs.GeoPoint by latitude and
                        // longitude, keeping route and point order; for example, two routes of 3
                        // and 5 points become a list of two lists of 3 and 5.
                        onSave(
                            Prefs.GeoPoint(point.latitude, point.longitude),
                            lines.map { line -> line.map { Prefs.GeoPoint(it.latitude, it.longitude) } },
                        )
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = okGreen, contentColor = Color.Black,
                    ),
                ) { Icon(Icons.Outlined.Check, "Сохранить") }
            }
        }

        // Outside read-only mode, the hint is chosen from whether a gate exists, the drawing and
        // relocating flags, and the number of routes.
        val hintText = if (readOnly) "Маршрут задан владельцем — только просмотр."
        else hint(gate.value != null, drawing, relocating, lines.size)
        // A blank hint drops both the spacer and the text, so the header shrinks to the title row.
        if (hintText.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(hintText, color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium)
        }
    }

    // Чтение через делегаты состояния
    private val drawing: Boolean
        get() = drawingDelegate.value

    private val relocating: Boolean
        get() = relocateDelegate.value
}

// Содержимое панели карты: счётчик маршрутов, кнопка рисования
// и инструменты редактирования.
@Composable
private fun ColumnScope.CorridorMapToolsContent(
    readOnly: Boolean,
    lines: SnapshotStateList<List<GeoPoint>>,
    gate: MutableState<GeoPoint?>,
    limit: Boolean,
    drawing: MutableState<Boolean>,
    stroke: SnapshotStateList<Offset>,
    version: MutableIntState,
    relocate: MutableState<Boolean>,
) {
    // In edit mode the cap of 6 appears only as text; the limit flag comes in separately and is
    // not derived from this number here.
    Text(
        if (readOnly) "Маршрутов: ${lines.size}" else "Маршрутов: ${lines.size} / 6",
        color = Color.White,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (!readOnly) {
        Spacer(Modifier.height(8.dp))
        // While drawing, one tap on the finish button empties the stroke buffer and clears the
        // flag, the same steps CorridorMapClearStroke performs.
        if (drawing.value) {
            // Во время рисования вместо стартовой кнопки — «Готово».
            Button(
                onClick = { stroke.clear(); drawing.value = false },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = warnAmber),
            ) { Text("Готово") }
        } else {
            // «Начать маршрут» неактивна без ворот или при исчерпанном лимите.
            val canDraw = gate.value != null && !limit
            // The click re-checks the same condition as canDraw, so the drawing flag is set only
            // when a gate exists and a slot is free.
            Button(
                onClick = {
                    if (!limit && gate.value != null) {
                        stroke.clear(); drawing.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canDraw,
            ) {
                // When the limit is reached, the disabled button tells the user to delete an old
                // route instead.
                Text(if (limit) "Удали старый" else "Начать маршрут")
            }
        }
        // Редактирование — только вне рисования.
        if (!drawing.value) {
            // Both edit actions increment version after changing state. "Delete" removes the last
            // route, freeing one slot.
            Spacer(Modifier.height(8.dp))
            // Две кнопки в ряд, поровну по ширине.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only when at least one route exists; it removes just the newest route,
                // so three routes become two.
                OutlineWhite(Icons.Outlined.DeleteOutline, "Удалить маршрут",
                    lines.isNotEmpty(), Modifier.weight(1f), { lines.removeAt(lines.lastIndex); version.intValue++ })
                // Enabled only once a gate exists; it sets the relocate flag, the same step
                // CorridorMapRelocate takes.
                OutlineWhite(Icons.Outlined.Place, "Переставить ворота",
                    gate.value != null, Modifier.weight(1f), { relocate.value = true; version.intValue++ })
            }
        }
    }
    // The attribution line is shown in both modes, below all controls.
    Spacer(Modifier.height(8.dp))
    Text(
        "© OpenStreetMap contributors",
        color = Color.White.copy(alpha = 0.6f),
        style = MaterialTheme.typography.labelSmall,
    )
}
