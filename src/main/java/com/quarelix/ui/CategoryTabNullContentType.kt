package com.quarelix.ui

/** Default contentType for CategoryTab list items: always null. */
object CategoryTabNullContentType : (Any?) -> Nothing? {
    /**
     * Null gives every item the same content type, so compositions can be reused.
     */
    override fun invoke(item: Any?): Nothing? = null
}
