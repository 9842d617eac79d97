/*
 * Renders the body of a crash card inside a caller's column and connects its buttons to private
 * helpers that each return a click lambda. The caller owns all the state: showCrash switches the
 * log view open or shut, and sendStatus holds the upload message. Both are read during
 * composition, so writing to either one recomposes the card. The crash file is read again at each
 * use rather than cached.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Содержимое карточки сбоя: описание, кнопки отправки, показа и передачи лога
 * и, по запросу, сам текст лога.
 */
@Composable
fun ColumnScope.CrashCardContent(
    crashFile: File,
    showCrash: MutableState<Boolean>,
    sendStatus: MutableState<String>,
    scope: CoroutineScope,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.BugReport,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "\u041d\u0430\u0439\u0434\u0435\u043d \u043b\u043e\u0433 \u0441\u0431\u043e\u044f", style = MaterialTheme.typography.titleSmall)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u0451\u043b \u0441\u0431\u043e\u0439 \u043f\u0440\u0438 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u043c \u0437\u0430\u043f\u0443\u0441\u043a\u0435. \u041f\u043e\u043c\u043e\u0433\u0438\u0442\u0435 \u0435\u0433\u043e \u0438\u0441\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u2014 \u043e\u0442\u043f\u0440\u0430\u0432\u044c\u0442\u0435 \u043b\u043e\u0433 \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0443.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.Top,
        ) {
            // A fresh send lambda is built on each recomposition; it captures the caller's scope,
            // so the upload lives as long as that scope does.
            FilledTonalButton(onClick = SendCrashLogAction(scope, sendStatus, crashFile)) {
                Text("Отправить")
            }
            Spacer(Modifier.width(8.dp))
            // remember has no key, so the lambda keeps the first showCrash it saw; this works
            // because it flips that same MutableState object.
            TextButton(
                onClick = remember { ToggleCrashAction(showCrash) },
            ) {
                Text(if (showCrash.value) "Скрыть" else "Подробнее")
            }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = ShareCrashLogAction(LocalContext.current, crashFile)) { Icon(Icons.Outlined.Share, contentDescription = "Поделиться") }
        }
        // Empty status hides the line, so nothing shows until the first send sets the progress
        // text.
        if (sendStatus.value.isNotEmpty()) {
            Text(text = sendStatus.value, style = MaterialTheme.typography.bodySmall)
        }

        if (showCrash.value) {
            Spacer(Modifier.height(8.dp))
            SelectionContainer {
                // Runs on every recomposition while the log is open, so the shown text follows the
                // file's current contents, with leading and trailing whitespace removed.
                Text(
                    text = crashFile.readText().trim(),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

private fun SendCrashLogAction(
    scope: CoroutineScope,
    sendStatus: MutableState<String>,
    crashFile: File,
): () -> Unit =
    {
        sendStatus.value = "Отправляю..."
        scope.launch {
            // Only the second component of the result is shown; the first is discarded.
            val (_, msg) = sendStatusReport(crashFile.readText())
            sendStatus.value = msg
        }
    }

private fun ToggleCrashAction(showCrash: MutableState<Boolean>): () -> Unit =
    { showCrash.value = !showCrash.value }

private fun ShareCrashLogAction(ctx: Context, crashFile: File): () -> Unit =
    { ShareTextAction(ctx, buildString {
        append("Лог сбоя ObleLor:\n\n")
        append(crashFile.readText())
    })() }
