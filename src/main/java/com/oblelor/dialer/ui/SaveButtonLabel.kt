/*
 * Supplies the save button's content, showing the saving text while savingState is true and the
 * save text otherwise.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.oblelor.dialer.R

internal class SaveButtonLabel(private val savingState: MutableState<Boolean>) {
    /**
     * Reading savingState.value inside this composable makes the label recompose whenever the save
     * action flips the flag.
     */
    val content: @Composable RowScope.() -> Unit = {
        val saving = savingState.value
        Text(if (saving) stringResource(R.string.add_object_saving) else stringResource(R.string.btn_save))
    }
}
