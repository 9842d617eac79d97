/*
 * Defines three levels, each pairing a stored key with a display color and label and description
 * string resources; fromKey maps a stored key back to its level.
 */
package com.oblelor.dialer.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

import com.oblelor.dialer.R

enum class Level(
    val key: String,
    val color: Color,
    @StringRes val labelRes: Int,
    @StringRes val descRes: Int,
) {
    OWN("own", Color(0xFF3BA55D), R.string.guest_tpl_lvl_own, R.string.guest_tpl_lvl_own_desc),
    SUGGEST("suggest", Color(0xFFE5B409), R.string.guest_tpl_lvl_suggest, R.string.guest_tpl_lvl_suggest_desc),
    FORCE("force", Color(0xFFCC3322), R.string.guest_tpl_lvl_force, R.string.guest_tpl_lvl_force_desc);

    /**
     * Unknown or empty keys fall back to SUGGEST, so fromKey("x") returns SUGGEST.
     */
    companion object { fun fromKey(k: String) = entries.firstOrNull { it.key == k } ?: SUGGEST }
}
