package com.quarelix.ui

/**
 * A null key for every item makes the lazy list use position-based keys.
 */
object ItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
