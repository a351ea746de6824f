/*
 * Maps a list index to the key the given lambda computes for that item.
 */
package com.quarelix.ui

internal class MyCouponKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
