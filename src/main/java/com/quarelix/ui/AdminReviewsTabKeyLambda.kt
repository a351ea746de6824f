package com.quarelix.ui

/**
 * Maps a list index to its item's key; the index must lie within items.
 */
private class AdminReviewsTabKeyLambda(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (index: Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
