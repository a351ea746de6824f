/*
 * Orders reviews newest first, comparing b's createdAt against a's to reverse the natural order.
 */
package com.quarelix.data

import kotlin.comparisons.compareValues

class ProductReviewsComparator : Comparator<ProductReview> {

    override fun compare(a: ProductReview, b: ProductReview): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
