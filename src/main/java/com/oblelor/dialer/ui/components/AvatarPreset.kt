package com.oblelor.dialer.ui.components

import androidx.compose.ui.graphics.Color
import com.oblelor.dialer.R

/** Built-in avatar presets — `obj_icon_1..8` at specific background colours.
 *  Path format: `preset:<index>`. */
val AVATAR_PRESET_DRAWABLES = listOf(
    R.drawable.obj_icon_1, R.drawable.obj_icon_2, R.drawable.obj_icon_3, R.drawable.obj_icon_4,
    R.drawable.obj_icon_5, R.drawable.obj_icon_6, R.drawable.obj_icon_7, R.drawable.obj_icon_8
)
/**
 * Paired by position with AVATAR_PRESET_DRAWABLES, so both lists must keep the same length and
 * order. avatarPresetIndex never range-checks, so "preset:9" still yields 9.
 */
val AVATAR_PRESET_COLORS = listOf(
    Color(0xFFE53935), // 1: red
    Color(0xFF8E24AA), // 2: purple
    Color(0xFF1E88E5), // 3: blue
    Color(0xFF00ACC1), // 4: cyan
    Color(0xFF43A047), // 5: green
    Color(0xFFFDD835), // 6: yellow
    Color(0xFFFB8C00), // 7: orange
    Color(0xFF6D4C41)  // 8: brown
)

/** Returns the preset index or null if the path is not a preset. */
fun avatarPresetIndex(path: String?): Int? =
    path?.takeIf { it.startsWith("preset:") }?.removePrefix("preset:")?.toIntOrNull()
