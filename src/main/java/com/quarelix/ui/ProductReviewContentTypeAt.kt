/*
 * Returns the content type of the item at an index, so an out-of-range index throws.
 */
package com.quarelix.ui

internal class ProductReviewContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
