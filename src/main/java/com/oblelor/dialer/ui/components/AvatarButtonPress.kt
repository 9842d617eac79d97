package com.oblelor.dialer.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Press / hold / release handling for the avatar:
 *  * Press → holding = true, deleted = false, start timing.
 *  * Still pressed after 2 s → delete once.
 *  * Release → holding = false; picks unless a delete already fired.
 */
suspend fun AwaitPointerEventScope.handleAvatarPress(
    onPick: () -> Unit,
    onDelete: () -> Unit,
    holding: MutableState<Boolean>,
    deleted: MutableState<Boolean>,
) {
    awaitFirstDown(requireUnconsumed = false)
    holding.value = true
    deleted.value = false
    val start = System.currentTimeMillis()
    // The 2 s check runs only when a pointer event arrives, so a perfectly still hold fires delete
    // on the next event after 2 s, at the latest on its release.
    while (true) {
        val changes = awaitPointerEvent().changes
        val anyPressed = changes.any { it.pressed }
        if (anyPressed) {
            if (System.currentTimeMillis() - start >= 2000 && !deleted.value) {
                deleted.value = true
                holding.value = false
                onDelete()
            }
        } else {
            holding.value = false
            // A release after a delete never picks; a still hold of 2 s deletes on release.
            if (!deleted.value) { if (System.currentTimeMillis() - start >= 2000) onDelete() else onPick() }
            return
        }
    }
}
