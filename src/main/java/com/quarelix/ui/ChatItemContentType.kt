/*
 * Wraps a per-item content-type function as a lookup by list index.
 */
package com.quarelix.ui

internal class ChatItemContentType<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
