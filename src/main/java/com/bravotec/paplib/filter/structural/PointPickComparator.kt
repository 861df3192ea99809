/*
 * Orders Pair items by their Float second value, largest first, through negation.
 */
package com.bravotec.paplib.filter.structural

class PointPickComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as Pair<*, Float>
        b as Pair<*, Float>
        return (-a.second).compareTo(-b.second)
    }
}
