package com.quarelix.ui

// Maps a list index to the key of the item at that index.
internal class FavoriteKeyAt(private val key: Function1<Any?, Any>, private val items: List<*>) : Function1<Int, Any> {
    /**
     * Index must lie within items, and key must return a non-null value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
