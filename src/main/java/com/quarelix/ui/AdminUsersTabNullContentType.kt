package com.quarelix.ui

// Default content type for lazy list items: always null
object AdminUsersTabNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
