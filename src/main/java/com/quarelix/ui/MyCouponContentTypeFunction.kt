/*
 * Maps a list index to the content type of the item at that index.
 */
package com.quarelix.ui

internal class MyCouponContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
