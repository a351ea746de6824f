/*
 * Gives the content type of the item at an index via contentType.
 */
package com.quarelix.ui

class CategoryTabContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
