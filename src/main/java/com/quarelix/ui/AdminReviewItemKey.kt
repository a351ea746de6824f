package com.quarelix.ui

/**
 * Ignores its argument and always returns null.
 */
internal object AdminReviewItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
