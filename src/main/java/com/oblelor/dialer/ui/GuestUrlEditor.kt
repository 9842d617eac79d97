/*
 * Shows a modal bottom sheet with one radio row per value in Prefs.KEY_NUMBER_URL_MODES for a
 * single key/number pair. The selected row is the one equal to the local state. A tap calls
 * persist, which sets that state, writes to Prefs and bumps a counter. The counter keys the
 * remember that reads Prefs, so the stored value is read again and a matching state holder is
 * built from it. Closing the sheet is left to the caller's onDismiss.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.oblelor.dialer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.oblelor.dialer.R
import com.oblelor.dialer.store.Prefs

/**
 * Bottom sheet for choosing the URL mode of one key/number pair; a choice is saved
 * right away through [Prefs.setKeyNumberUrlMode].
 */
@Composable
fun GuestUrlEditor(keyId: Int, numId: Int, objectLabel: String, onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Bumped after every save so the stored mode is read again.
    val refresh = remember { mutableStateOf(0) }
    // The keys include keyId and numId, so opening the sheet for another pair also triggers a
    // fresh Prefs read.
    val initialMode = remember(refresh.value, keyId, numId) { Prefs.getKeyNumberUrlMode(keyId, numId) }
    // A new holder seeded with the read value is made only when that value changes; otherwise the
    // existing holder is kept.
    val modeState = remember(initialMode) { mutableStateOf(initialMode) }

    // The local state is set first, so the tapped radio shows as selected before the reread.
    // Picking the mode that is already selected still writes to Prefs and bumps refresh.
    fun persist(v: String) {
        modeState.value = v
        Prefs.setKeyNumberUrlMode(keyId, numId, v)
        refresh.value = refresh.value + 1
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // verticalScroll lets the rows scroll when the sheet is shorter than its content.
        // navigationBarsPadding keeps the last row clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 32.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.guest_url_title, objectLabel),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 4.dp),
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column(Modifier.padding(vertical = 4.dp)) {
                    Prefs.KEY_NUMBER_URL_MODES.forEach { v ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { persist(v) }
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The row's clickable and the radio's onClick both call persist, so a
                            // tap on either one saves.
                            RadioButton(selected = modeState.value == v, onClick = { persist(v) })
                            // The label is the raw mode string itself, not a string resource.
                            Text(v)
                        }
                    }
                }
            }

            // Adds to the 32.dp bottom padding and the 12.dp spacedBy gap.
            Spacer(Modifier.height(16.dp))
        }
    }
}
