package com.oblelor.dialer.ui

import kotlin.comparisons.compareValues

/**
 * Сортирует пары по порядку их первого элемента в `byKey`;
 * отсутствующие в карте ключи уходят в конец.
 */
internal class SortedByKeyComparator<T>(private val byKey: Map<Any?, Int>) : Comparator<Pair<*, *>> {
    /**
     * Keys missing from byKey get Int.MAX_VALUE, so they sort after every mapped key and tie with
     * each other.
     */
    override fun compare(o: Pair<*, *>, o1: Pair<*, *>): Int =
        compareValues(byKey[o.first] ?: Int.MAX_VALUE, byKey[o1.first] ?: Int.MAX_VALUE)
}
