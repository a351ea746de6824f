package com.quarelix.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the item at that index
class AdminUsersTabKeyLambda<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * The index must be within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(value: Int): Any = key(items[value])
}
