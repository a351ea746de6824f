package com.quarelix.ui

/**
 * Maps a list index to its item's content type, which may be null.
 */
private class AdminReviewsTabContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (index: Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
