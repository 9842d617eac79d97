/*
 * A do-nothing singleton callback for slots needing a () -> Unit.
 */
package com.oblelor.dialer.ui

internal object ControlsDebugSheetIconLabelButtonNoOp : () -> Unit {
    override fun invoke() {}
}
