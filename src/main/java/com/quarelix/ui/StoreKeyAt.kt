/*
 * Maps a list index to the key of the store there.
 */
package com.quarelix.ui

internal class StoreKeyAt(
    private val key: (AdminStore) -> Any,
    private val items: List<AdminStore>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
