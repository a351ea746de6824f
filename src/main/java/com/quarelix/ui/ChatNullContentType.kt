package com.quarelix.ui

/**
 * Content type for chat messages: always null, so all share one type.
 */
internal object ChatNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
