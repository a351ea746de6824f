package com.quarelix.data

import kotlin.comparisons.compareValues

class ProductsComparator<T> : Comparator<Any> {

    override fun compare(a: Any?, b: Any?): Int {
        val p1 = a as Product
        val p2 = b as Product

        // Descending by sales; any non-Product or null element throws on the cast.
        return compareValues(p2.sales, p1.sales)
    }
}
