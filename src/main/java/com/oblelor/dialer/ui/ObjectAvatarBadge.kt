package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.Composable

/** An object's avatar (preset or picture) by its action key; a tap picks one, a long press removes it. */
@Composable
fun ObjectAvatarBadge(key: String, ctx: Context, snack: (String) -> Unit, compact: Boolean = false) {
}
