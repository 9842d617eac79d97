/*
 * Renders the call journal as a scrollable list with a toolbar to share, copy or clear it, reading
 * entries from AppState.journal and clearing them through Journal. JournalScreen shows the entries
 * newest-first and draws each one with JournalRow. Share and copy take the journal in its stored
 * order and turn it into plain text with journalAsText. Both the on-screen rows and the exported
 * text get each entry's main text from Journal.resolveWhat. User feedback goes through the snack
 * callback the caller supplies.
 */
package com.oblelor.dialer.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.Journal
import com.oblelor.dialer.data.JournalEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level journal screen; snack is called with a localized message after a copy or a clear, but
 * never after a share.
 */
@Composable
fun JournalScreen(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val journal = AppState.journal
    // Reversing the stored order puts the last-appended entry at the top. The copy is cached and
    // rebuilt only when the journal's size changes.
    val list = remember(journal.size) { journal.reversed() }

    // Both messages are looked up here during composition because stringResource is composable and
    // cannot be called inside the onClick lambdas that use them.
    val copiedMsg = stringResource(R.string.journal_copied)
    val clearedMsg = stringResource(R.string.journal_cleared)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        // Toolbar — share / copy / clear, spaced evenly inside a card.
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Row(
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // Passes the full journal in stored order, not the reversed display list, so
                    // exported text runs from the oldest entry to the newest.
                    JournalActionButton(
                        icon = Icons.Outlined.Share,
                        label = stringResource(R.string.journal_share),
                        enabled = journal.isNotEmpty(),
                        onClick = { shareJournal(ctx, journal) }
                    )

                    JournalActionButton(
                        icon = Icons.Outlined.ContentCopy,
                        label = stringResource(R.string.journal_copy),
                        enabled = journal.isNotEmpty(),
                        onClick = {
                            copyJournal(ctx, journal)
                            snack(copiedMsg)
                        }
                    )

                    // The journal is cleared before the snack is shown. The list then becomes
                    // empty on the next composition and shows the empty-state text.
                    val clear = { Journal.clear(); snack(clearedMsg) }
                    JournalActionButton(
                        icon = Icons.Outlined.DeleteSweep,
                        label = stringResource(R.string.journal_clear),
                        enabled = journal.isNotEmpty(),
                        onClick = clear
                    )
                }
        }

        // Gap between the toolbar card and the list of entries.
        Spacer(Modifier.height(12.dp))

        // Shows a centred placeholder instead of the list when the journal has no entries.
        if (list.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 48.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.journal_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // LazyColumn keys must be unique, so timestamp, who and what together must tell
                // any two entries apart. Stable keys also keep item state with the right entry
                // when new entries are added at the top.
                items(list, key = { "${it.ts}_${it.who}_${it.what}" }) { e ->
                    JournalRow(e)
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                }
                // Trailing space after the last entry.
                item { Spacer(Modifier.height(160.dp)) }
            }
        }
    }
}

/**
 * One action button in the journal toolbar — icon stacked above a small label.
 */
@Composable
private fun JournalActionButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // All three toolbar buttons are built here so their layout stays the same.
    Column(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        IconButton(
            onClick = onClick,
            enabled = enabled
        ) {
            // The label doubles as the accessibility description, so the icon needs no separate
            // string.
            Icon(icon, contentDescription = label)
        }
        // IconButton dims only the icon when it is disabled, so the label is dimmed by hand to 40%
        // alpha to match.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = if (enabled) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
        )
    }
}

/**
 * Shared across all rows and built once with the default locale at that moment. "HH" gives a
 * 24-hour clock, for example 14:05:09.
 */
private val journalTimeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
/**
 * Day then month, for example 07.03 for the seventh of March.
 */
private val journalDateFmt = SimpleDateFormat("dd.MM", Locale.getDefault())

/**
 * Uses two rows with a fixed 68dp right-aligned left column, so the times and dates of every entry
 * line up vertically.
 */
@Composable
private fun JournalRow(entry: JournalEntry) {
    Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
        ) {
            // Top row: time (right-aligned) + who.
            Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The small offsets below nudge the lower row so its date and larger text sit
                    // visually aligned under this row.
                    Text(
                        text = formatJournalTime(entry.ts),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.End,
                        modifier = Modifier.width(68.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = entry.who,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

            // Bottom row: date (right-aligned) + resolved entry text.
            Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = formatJournalDate(entry.ts),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .width(68.dp)
                            .offset(y = 6.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = Journal.resolveWhat(entry),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.offset(y = 2.dp)
                    )
                }
        }
}

/**
 * ts is read as epoch milliseconds, since that is what Date(Long) expects.
 */
private fun formatJournalTime(ts: Long): String = journalTimeFmt.format(Date(ts))
private fun formatJournalDate(ts: Long): String = journalDateFmt.format(Date(ts))

/**
 * Produces one line per entry in the form "yyyy-MM-dd HH:mm:ss  who → resolved text", each ending
 * in a newline. An empty list gives an empty string.
 */
private fun journalAsText(entries: List<JournalEntry>): String {
    // A fresh formatter is made on each call rather than reusing the shared row formatters, and it
    // includes the year, which the on-screen rows leave out.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return buildString {
        for (e in entries) {
            append(fmt.format(Date(e.ts)))
            append("  ")
            append(e.who)
            append(" → ")
            append(Journal.resolveWhat(e))
            append('\n')
        }
    }
}

/**
 * Replaces the current clipboard content with the journal text under the clip label "Journal".
 */
private fun copyJournal(ctx: Context, entries: List<JournalEntry>) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Journal", journalAsText(entries)))
}

/**
 * Sends the journal text through the system share sheet as a plain-text ACTION_SEND.
 */
private fun shareJournal(ctx: Context, entries: List<JournalEntry>) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, journalAsText(entries))
    }
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when ctx is not an Activity. Any
        // failure, such as no app being able to handle the intent, is caught and ignored, so the
        // user sees nothing.
        ctx.startActivity(Intent.createChooser(intent, "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Throwable) { }
}
