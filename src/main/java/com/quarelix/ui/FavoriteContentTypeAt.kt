package com.quarelix.ui

// Maps a list index to the content type of the item at that index.
internal class FavoriteContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    /**
     * Index must lie within items; unlike the key, a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
