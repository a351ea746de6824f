/*
 * Maps a list index to the key of the item at that position.
 */
package com.quarelix.ui

class AdminMerchantsTabKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
