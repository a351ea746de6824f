/*
 * Orders reviews newest first by passing createdAt to compareValues in reversed order.
 */
package com.quarelix.data

import kotlin.comparisons.compareValues

class AllReviewsComparator : Comparator<ProductReview> {

    override fun compare(a: ProductReview, b: ProductReview): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
