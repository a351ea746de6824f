/*
 * Wraps a per-item key function as a lookup by list index.
 */
package com.quarelix.ui

internal class ChatItemKey<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
