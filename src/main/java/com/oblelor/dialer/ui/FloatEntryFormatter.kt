/*
 * Renders a float map entry as key=Nm, truncating the value toward zero, so 12.9 gives 12m.
 */
package com.oblelor.dialer.ui

internal object FloatEntryFormatter : (Map.Entry<String, Float>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Float>): CharSequence =
        "${entry.key}=${entry.value.toInt()}m"
}
