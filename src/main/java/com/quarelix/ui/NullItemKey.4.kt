package com.quarelix.ui

/**
 * Returns null for every item, including a null one.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
