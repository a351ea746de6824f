package com.quarelix.data

import kotlin.comparisons.compareValues

class ProductReviewsComparator<T> : Comparator<Any> {

    override fun compare(a: Any?, b: Any?): Int {
        val r1 = a as ProductReview
        val r2 = b as ProductReview

        // Arguments are swapped so reviews order newest first, by createdAt descending.
        return compareValues(r2.createdAt, r1.createdAt)
    }
}
