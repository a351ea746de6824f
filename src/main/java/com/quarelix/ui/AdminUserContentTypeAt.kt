/*
 * Adapts a per-user content-type function into an index-based lookup over a fixed user list.
 */
package com.quarelix.ui

internal class AdminUserContentTypeAt(
    private val contentType: (AdminUser) -> Any,
    private val items: List<AdminUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
