/*
 * Renders a scrollable help screen: a heading and subtitle, a fixed run of titled cards filled
 * from string resources, a link-coloured line, and a right-aligned version label. HelpScreen fills
 * in each section's title and paragraph list, and HelpSection lays them out inside an elevated
 * card. The version name is read from the package manager once and kept across recompositions. The
 * version label also works as a hidden switch: taps are counted in remembered state, and the
 * seventh tap sets Prefs.devMode to true.
 */
package com.oblelor.dialer.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblelor.dialer.R
import com.oblelor.dialer.store.Prefs

/**
 * Экран справки: разделы с описанием приложения и строка версии.
 */
@Composable
fun HelpScreen() {
    val context = LocalContext.current
    // The keyless remember runs the lookup only once for this composition. A failed lookup or a
    // null versionName yields an empty string, so the label then reads just "v".
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    // Padding comes after verticalScroll, so it is applied to the scrolled content. The top
    // padding is zero, so the heading starts right at the top edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.help_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.help_subtitle),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))

        // Cards appear in the order of these calls, and each card shows its list in order. To add
        // a paragraph, define a string resource and add it to the matching list.
        HelpSection(stringResource(R.string.help_section_actions), listOf(
            stringResource(R.string.help_actions_p1),
            stringResource(R.string.help_actions_p2),
            stringResource(R.string.help_actions_p3),
            stringResource(R.string.help_actions_p4),
            stringResource(R.string.help_actions_p5)
        ))
        HelpSection(stringResource(R.string.help_section_objects), listOf(
            stringResource(R.string.help_objects_p1),
            stringResource(R.string.help_objects_p2),
            stringResource(R.string.help_objects_p3),
            stringResource(R.string.help_objects_p4),
            stringResource(R.string.help_objects_p5)
        ))
        HelpSection(stringResource(R.string.help_section_reaction), listOf(
            stringResource(R.string.help_reaction_p1),
            stringResource(R.string.help_reaction_p2),
            stringResource(R.string.help_reaction_p3),
            stringResource(R.string.help_reaction_p4)
        ))
        HelpSection(stringResource(R.string.help_section_auto), listOf(
            stringResource(R.string.help_auto_p1),
            stringResource(R.string.help_auto_p2),
            stringResource(R.string.help_auto_p3),
            stringResource(R.string.help_auto_p4),
            stringResource(R.string.help_auto_ble),
            stringResource(R.string.help_auto_p5),
            stringResource(R.string.help_auto_p6),
            stringResource(R.string.help_auto_p7)
        ))
        HelpSection(stringResource(R.string.help_section_security), listOf(
            stringResource(R.string.help_security_p1),
            stringResource(R.string.help_security_p2),
            stringResource(R.string.help_security_p3),
            stringResource(R.string.help_security_p4)
        ))
        HelpSection(stringResource(R.string.help_section_guests), listOf(
            stringResource(R.string.help_guests_p1),
            stringResource(R.string.help_guests_p2),
            stringResource(R.string.help_guests_p3),
            stringResource(R.string.help_guests_p4)
        ))
        HelpSection(stringResource(R.string.help_section_journal), listOf(
            stringResource(R.string.help_journal_p1),
            stringResource(R.string.help_journal_p2)
        ))
        HelpSection(stringResource(R.string.help_section_widgets), listOf(
            stringResource(R.string.help_widgets_p1),
            stringResource(R.string.help_widgets_p2),
            stringResource(R.string.help_widgets_p3)
        ))
        HelpSection(stringResource(R.string.help_section_permissions), listOf(
            stringResource(R.string.help_permissions_p1),
            stringResource(R.string.help_permissions_p2),
            stringResource(R.string.help_permissions_p3),
            stringResource(R.string.help_permissions_p4)
        ))

        // This gap plus the 12dp bottom padding of the last card separates the sections from the
        // closing line.
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.help_more_link),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp)
        )

        // Режим разработчика (скрытый): 7 нажатий по версии включает dev-mode
        Spacer(Modifier.height(24.dp))
        // The counter lives only in composition state and is never saved. Leaving the screen, or
        // anything that drops this composition, resets it to zero.
        val tapCount = remember { mutableStateOf(0) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "v$versionName",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.clickable {
                    // Once dev mode is on, each tap returns here before counting, so the counter
                    // freezes and no toast appears.
                    if (Prefs.devMode) return@clickable
                    // Trace of the taps: taps 1–3 show nothing. Taps 4, 5 and 6 show 3, 2 and 1
                    // taps remaining (7 minus the count). Tap 7 reaches the first branch, which
                    // turns dev mode on and shows the confirmation.
                    tapCount.value++
                    if (tapCount.value >= 7) {
                        // Writes the flag through Prefs. Later taps see it and stop at the early
                        // return above.
                        Prefs.devMode = true
                        Toast.makeText(context, "Режим разработчика включён", Toast.LENGTH_SHORT).show()
                    } else if (tapCount.value >= 4) {
                        // The threshold 4 means the countdown appears only for the last three taps
                        // before the switch.
                        Toast.makeText(context, "Ещё ${7 - tapCount.value} до режима разработчика", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun HelpSection(title: String, paragraphs: List<String>) {
    // One shape object serves the whole card for this call.
    val shape = RoundedCornerShape(16.dp)
    // Only the bottom padding is non-zero, so it sets the 12dp gap between stacked cards.
    ElevatedCard(
        shape = shape,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 12.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(14.dp))
            // A spacer is added only before the second and later paragraphs. This gives 8dp
            // between paragraphs and none after the last. An empty list draws only the title and
            // its 14dp spacer.
            paragraphs.forEachIndexed { idx, p ->
                if (idx > 0) Spacer(Modifier.height(8.dp))
                // The copied style keeps the theme's bodyMedium settings but fixes the line height
                // at 21sp.
                Text(
                    text = p,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        lineHeight = 21.sp
                    )
                )
            }
        }
    }
}
