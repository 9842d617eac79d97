/*
 * Shows one object's avatar as a rounded badge and lets the user change it: a tap opens a dialog
 * of preset tiles plus a custom-picture choice, and a long press clears it. The choice is a string
 * override in Prefs under the action key, either "preset:<index>" or the path of a copied image
 * file. setAvatar writes that override and bumps AppState.overridesVersion, which the badge reads
 * so it recomposes with the new value. On each composition the override becomes a preset index, a
 * decoded bitmap or neither, and is drawn in that order of precedence.
 */
package com.oblelor.dialer.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.AVATAR_PRESET_COLORS
import com.oblelor.dialer.ui.components.AVATAR_PRESET_DRAWABLES
import com.oblelor.dialer.ui.components.avatarPresetIndex
import com.oblelor.dialer.ui.components.handleAvatarPress
import java.io.File

/**
 * Writes first and bumps second, so a composable recomposed by the bump reads the new override;
 * null removes it.
 */
private fun setAvatar(key: String, value: String?) {
    Prefs.setAvatarOverride(key, value)
    AppState.overridesVersion.value++
}

/** An object's avatar (preset or picture) by its action key; a tap picks one, a long press removes it. */
@Composable
fun ObjectAvatarBadge(key: String, ctx: Context, snack: (String) -> Unit, compact: Boolean = false) {
    // Only the read matters: it ties this composable to the counter that setAvatar bumps, so a
    // changed override is picked up here.
    AppState.overridesVersion.value
    // The second part of the override pair is the avatar string, null when none is set.
    val avatar = Prefs.getOverride(key).second
    // Whether the preset dialog is shown; holding and deleted are only handed on to
    // handleAvatarPress.
    val picking = remember { mutableStateOf(false) }
    val holding = remember { mutableStateOf(false) }
    val deleted = remember { mutableStateOf(false) }
    // A picked picture is copied into the app's files; the override holds its path.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            // There is one file per key, so a new picture for the same object replaces the old
            // one.
            val f = File(ctx.filesDir, "avatar_$key")
            // A null stream throws here and, like any copy error, ends in onFailure, whose snack
            // falls back to an empty text when the error has no message.
            ctx.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
            // The override is set only after the copy has finished.
            setAvatar(key, f.path)
        }.onFailure { snack(it.message ?: "") }
    }
    // An index outside the drawable list counts as no preset, so such a value is then tried as a
    // file path.
    val preset = avatarPresetIndex(avatar)?.takeIf { it in AVATAR_PRESET_DRAWABLES.indices }
    // Decoded again only when the override string changes; a file that can't be read gives null
    // and so the placeholder icon.
    val bitmap = remember(avatar) { if (avatar != null && preset == null) BitmapFactory.decodeFile(avatar)?.asImageBitmap() else null }
    Box(
        Modifier.size(if (compact) 32.dp else 44.dp).clip(RoundedCornerShape(10.dp))
            .background(preset?.let { AVATAR_PRESET_COLORS[it] } ?: MaterialTheme.colorScheme.surfaceVariant)
            .semantics { contentDescription = "Avatar" }
            .pointerInput(key) {
                awaitEachGesture {
                    // The first lambda opens the preset dialog; the second clears the override and
                    // shows the removal text.
                    handleAvatarPress({ picking.value = true }, { setAvatar(key, null); snack(ctx.getString(R.string.action_icon_removed)) }, holding, deleted)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // A preset wins over a picture; with neither, the placeholder icon is drawn.
        when {
            preset != null -> Image(painterResource(AVATAR_PRESET_DRAWABLES[preset]), null, Modifier.padding(4.dp))
            bitmap != null -> Image(bitmap, null)
            else -> Icon(Icons.Outlined.Image, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    if (picking.value) AlertDialog(
        onDismissRequest = { picking.value = false },
        title = { Text(stringResource(R.string.avatar_picker_title)) },
        text = {
            Column {
                // Presets are laid out in rows of four, so 10 presets give rows of 4, 4 and 2.
                for (row in AVATAR_PRESET_DRAWABLES.indices.chunked(4)) Row {
                    for (i in row) Image(painterResource(AVATAR_PRESET_DRAWABLES[i]), "Preset ${i + 1}",
                        Modifier.padding(4.dp).size(48.dp).clip(RoundedCornerShape(10.dp)).background(AVATAR_PRESET_COLORS[i])
                            .clickable { setAvatar(key, "preset:$i"); picking.value = false }.padding(6.dp))
                }
                // The dialog closes before the system picker opens; the result comes back in the
                // launcher callback above.
                TextButton({ picking.value = false; picker.launch("image/*") }) { Text(stringResource(R.string.avatar_picker_custom)) }
            }
        },
        confirmButton = { TextButton({ picking.value = false }) { Text(stringResource(R.string.btn_close)) } },
    )
}
