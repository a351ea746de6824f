package com.quarelix.ui

class AdminReviewContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Delegates per index to contentType; an out-of-range index throws like List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
