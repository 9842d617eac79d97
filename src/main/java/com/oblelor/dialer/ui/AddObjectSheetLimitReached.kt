/*
 * Ends a save that hit the object limit by stopping the loading state and storing a localized
 * message with the limit in shared app state.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState

internal fun showLimitReached(
    ctx: Context,
    lim: Int,
    loading: MutableState<Boolean>,
    savingStep: MutableState<String>,
) {
    loading.value = false; savingStep.value = ""
    AppState.limitReachedMsg.value = ctx.getString(R.string.add_object_limit_reached, lim)
}
