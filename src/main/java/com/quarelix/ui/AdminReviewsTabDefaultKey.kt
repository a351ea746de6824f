package com.quarelix.ui

/**
 * Ignores its argument and yields null for every item.
 */
internal object AdminReviewsTabDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
