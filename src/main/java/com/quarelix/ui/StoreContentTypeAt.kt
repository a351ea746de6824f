/*
 * Adapts a per-store content-type function to an index lookup over items.
 */
package com.quarelix.ui

internal class StoreContentTypeAt(
    private val contentType: (AdminStore) -> Any?,
    private val items: List<AdminStore>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
