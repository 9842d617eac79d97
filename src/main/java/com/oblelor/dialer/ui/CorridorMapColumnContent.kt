package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.theme.okGreen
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
                        // With no gate placed, a tap on save does nothing. An empty route list
                        // still saves the gate.
                        val point = gate.value ?: return@save
                        // Converts each point to Prefs.GeoPoint as latitude/longitude, keeping the
                        // order of routes and of the points inside each route.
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

        // In read-only mode this fixed notice replaces the contextual hint, and the save button is
        // not shown.
        val hintText = if (readOnly) "Маршрут задан владельцем — только просмотр."
        else hint(gate.value != null, drawing, relocating, lines.size)
        // A blank hint drops both the text and its 6 dp spacer, so no empty gap is left under the
        // header.
        if (hintText.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(hintText, color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium)
        }
    }

    // Чтение через делегаты состояния
    private val drawing: Boolean
        get() = drawingDelegate.value

    /**
     * Both getters read state during composition, so the hint updates when drawing or relocation
     * mode changes.
     */
    private val relocating: Boolean
        get() = relocateDelegate.value
}
