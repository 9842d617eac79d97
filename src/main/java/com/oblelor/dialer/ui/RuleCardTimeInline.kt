/*
 * Supplies the time card's content in the rule editor. It passes the template's combine mode and
 * time windows to TimeInlineEditor, and every edited list is saved through SaveTimeEntries. Days
 * and times are frozen only on a received key whose time level is "force".
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.oblelor.dialer.store.Prefs

internal class RuleCardTimeInline(
    private val template: Prefs.GuestTemplate,
    private val isIncoming: Boolean,
    private val bleId: Int?,
    private val keyId: Int,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // hardBounds is false on every owner-side sheet, because isIncoming is false there,
        // whatever the time level is.
        TimeInlineEditor(
            mode = template.combineMode,
            list = template.timeEntries,
            onChange = SaveTimeEntries(template, bleId, keyId, isIncoming, numId, refresh),
            hardBounds = isIncoming && template.timeLevel == "force",
        )
    }
}
