package com.quarelix.ui

/**
 * Key function for items with no key; it always returns null.
 */
internal object ChatNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
