package com.quarelix.data

import kotlin.comparisons.compareValues

class ProductsComparator : Comparator<Product> {

    override fun compare(a: Product, b: Product): Int {
        // Arguments are swapped, so the list sorts descending by sales.
        return compareValues(b.sales, a.sales)
    }
}
