/*
 * Adapts a per-user key function into an index-based key lookup for list items.
 */
package com.quarelix.ui

internal class AdminUserKeyAt(
    private val key: (AdminUser) -> Any,
    private val items: List<AdminUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An out-of-range index throws.
        return key(items[index])
    }
}
