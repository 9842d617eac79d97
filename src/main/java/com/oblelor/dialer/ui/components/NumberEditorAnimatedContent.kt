/*
 * Renders the geofence section of a number editor: a status header, a radius slider, and buttons
 * whose click handlers come from numberEditor factory functions. The caller owns the radius, lat,
 * lon and refresh MutableState objects. They are read during composition, so a change made
 * elsewhere recomposes this section. The same state objects are passed to the button handlers.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * hasGeo, numberId, phone and label are plain values fixed for the instance, so showing a
 * different geofence status needs a new instance. The MutableState fields stay live.
 */
internal class NumberEditorAnimatedContent(
    private val radius: MutableState<Float>,
    private val hasGeo: Boolean,
    private val context: Context,
    private val onStatus: (String) -> Unit,
    private val numberId: Int,
    private val phone: String,
    private val label: String,
    private val lat: MutableState<Double>,
    private val lon: MutableState<Double>,
    private val refresh: MutableState<Int>,
) {
    /**
     * This is an operator extension on AnimatedVisibilityScope, so an instance can be called like
     * a function inside an AnimatedVisibility content block. The scope itself is not read, hence
     * the suppressed warning.
     */
    @Composable
    @Suppress("UnusedReceiverParameter")
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The glyph and the tint both switch on hasGeo: the primary color is used when a
                // point is set and a muted variant color otherwise.
                Icon(
                    imageVector = if (hasGeo) Icons.Outlined.LocationOn else Icons.Outlined.LocationOff,
                    contentDescription = null,
                    tint = if (hasGeo) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (hasGeo) "Авто-открытие включено" else "Авто-открытие по геозоне",
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            // radius.value is read here and in the row below, so dragging the slider updates both
            // texts. toInt truncates, but the slider steps already keep the value whole.
            Text(
                text = "Когда телефон окажется в радиусе ${radius.value.toInt()} м от точки, " +
                    "звонок пойдёт автоматически.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.PinDrop,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(6.dp))
                Text("Радиус", style = MaterialTheme.typography.bodySmall)
                // The weighted spacer takes the remaining row width and pushes the radius value to
                // the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "${radius.value.toInt()} м",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A 10..100 range with 89 steps gives 91 stops spaced (100 - 10) / 90 = 1 m apart, so
            // each drag lands on a whole metre: 10, 11, ... 100. remember(radius) keeps one
            // RadiusChange callback across recompositions and creates a new one only if a
            // different state object is passed.
            Slider(
                value = radius.value,
                onValueChange = remember(radius) { RadiusChange(radius) },
                valueRange = 10f..100f,
                steps = 89,
            )
            // FlowRow is an experimental layout API, hence the opt-in. It wraps the buttons onto a
            // new line when they do not fit the available width.
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(
                horizontalArrangement = Arrangement.Start,
            ) {
                // The locate handler receives refresh along with lat, lon and radius. The
                // save-radius handler gets no refresh, and the remove handler gets no radius.
                FilledTonalButton(
                    onClick = numberEditorLocateClick(
                        context = context,
                        onStatus = onStatus,
                        numberId = numberId,
                        phone = phone,
                        label = label,
                        lat = lat,
                        lon = lon,
                        radius = radius,
                        refresh = refresh,
                    ),
                    content = numberEditorLocateContent(hasGeo),
                )
                // The save and remove buttons are only composed when a point already exists.
                if (hasGeo) {
                    Spacer(Modifier.width(8.dp))
                    FilledTonalButton(
                        onClick = numberEditorSaveRadiusClick(
                            numberId = numberId,
                            phone = phone,
                            label = label,
                            context = context,
                            onStatus = onStatus,
                            lat = lat,
                            lon = lon,
                            radius = radius,
                        ),
                        content = numberEditorSaveRadiusContent(),
                    )
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(
                        onClick = numberEditorRemoveClick(
                            numberId = numberId,
                            context = context,
                            onStatus = onStatus,
                            lat = lat,
                            lon = lon,
                            refresh = refresh,
                        ),
                        content = numberEditorRemoveContent(),
                    )
                }
            }
            if (hasGeo) {
                Spacer(Modifier.height(6.dp))
                // String.format uses the default locale, so the decimal separator may be a comma.
                // Each coordinate is shown with five decimals.
                Text(
                    text = "Точка: ${"%.5f".format(lat.value)}, ${"%.5f".format(lon.value)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
