package com.quarelix.ui

object FavoriteNullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        // Every item gets the same null key, whatever the item.
        return null
    }
}
