/*
 * Turns a per-review key function into a lookup by index; the index must be in range.
 */
package com.quarelix.ui

import com.quarelix.data.ProductReview

internal class MerchantReviewsKeyAt(
    private val key: (ProductReview) -> Any,
    private val items: List<ProductReview>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
