package com.quarelix.ui

/**
 * Ignores its argument and always returns null.
 */
internal object AdminReviewItemKey : Function1<Any?, Unit?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
