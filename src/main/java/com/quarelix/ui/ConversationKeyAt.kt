/*
 * Maps a lazy-list index to the key of the item there.
 */
package com.quarelix.ui

internal class ConversationKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
