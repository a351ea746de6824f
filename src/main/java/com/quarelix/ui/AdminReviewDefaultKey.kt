package com.quarelix.ui

object AdminReviewDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument and maps every item to null.
     */
    override fun invoke(item: Any?): Any? = null
}
