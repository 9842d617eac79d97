/*
 * Sorts pairs by the rank byKey gives their first element.
 */
package com.oblelor.dialer.ui

class KeyOrderComparator<T>(
    private val byKey: Map<*, Int>,
) : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int {
        // Unranked firsts become Int.MAX_VALUE, so they sort last and tie with each other.
        return compareValues(byKey[a.first] ?: Int.MAX_VALUE, byKey[b.first] ?: Int.MAX_VALUE)
    }
}
