package com.quarelix.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the content type of the item at that index
class AdminUsersTabContentTypeLambda<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The index must be a valid position in items, as with keys.
     */
    override fun invoke(value: Int): Any? = contentType(items[value])
}
