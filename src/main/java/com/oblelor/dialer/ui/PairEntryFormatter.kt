/*
 * Renders a map entry holding an int pair as key=first/second, so a to (3, 7) gives a=3/7.
 */
package com.oblelor.dialer.ui

internal object PairEntryFormatter : (Map.Entry<String, Pair<Int, Int>>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Pair<Int, Int>>): CharSequence =
        "${entry.key}=${entry.value.first}/${entry.value.second}"
}
