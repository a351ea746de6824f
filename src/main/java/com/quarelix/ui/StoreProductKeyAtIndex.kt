/*
 * Maps a list index to its item's key through the given lambda.
 */
package com.quarelix.ui

class StoreProductKeyAtIndex(private val key: (Any) -> Any, private val items: List<Any>) :
    Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
