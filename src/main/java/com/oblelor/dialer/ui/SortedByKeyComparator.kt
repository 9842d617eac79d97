package com.oblelor.dialer.ui

/**
 * Сортирует пары по порядку их первого элемента в `byKey`;
 * отсутствующие в карте ключи уходят в конец.
 */
internal class SortedByKeyComparator<T>(private val byKey: Map<Any?, Int>) : Comparator<Pair<*, *>> {
    /**
     * Keys missing from byKey get Int.MAX_VALUE, so they sort after every mapped key and tie with
     * each other.
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(byKey[a.first] ?: Int.MAX_VALUE, byKey[b.first] ?: Int.MAX_VALUE)
}
