package com.quarelix.ui

/**
 * A null content type for every flash-sale item, so all of them share one type.
 */
object HomeFlashNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
