/*
 * Maps a list index to the content type of the item at that position.
 */
package com.quarelix.ui

class AdminMerchantsTabContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws before the content-type function runs.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
