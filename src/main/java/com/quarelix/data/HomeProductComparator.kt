/*
 * Sorts products by sales, highest first, by swapping the arguments to compareValues.
 */
package com.quarelix.data

import kotlin.comparisons.compareValues

class HomeProductComparator : Comparator<Product> {

    override fun compare(a: Product, b: Product): Int {
        return compareValues(b.sales, a.sales)
    }
}
