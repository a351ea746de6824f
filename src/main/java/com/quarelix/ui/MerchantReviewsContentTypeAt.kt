/*
 * Turns a per-review content-type function into a lookup by index over the given list.
 */
package com.quarelix.ui

import com.quarelix.data.ProductReview

internal class MerchantReviewsContentTypeAt(
    private val contentType: (ProductReview) -> Any?,
    private val items: List<ProductReview>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
