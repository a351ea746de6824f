package com.quarelix.data

import kotlin.comparisons.compareValues

class HomeProductComparator<T> : Comparator<Any> {

    override fun compare(a: Any?, b: Any?): Int {
        val p1 = a as Product
        val p2 = b as Product

        // Arguments are swapped, so higher sales sort first: 120 precedes 40.
        return compareValues(p2.sales, p1.sales)
    }
}
