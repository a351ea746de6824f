package com.quarelix.ui

// Maps a lazy list index to the content type of the item at that index
class AdminUsersTabContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be a valid position in items, as with keys.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
