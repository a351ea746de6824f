/*
 * Maps a list index to its item's content type through the given lambda.
 */
package com.quarelix.ui

class StoreProductContentTypeAtIndex(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
