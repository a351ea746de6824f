package com.quarelix.ui

object AdminReviewDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument and maps every item to null.
     */
    override fun invoke(p1: Any?): Any? = null
}
