/*
 * Gives the key of the item at an index via key.
 */
package com.quarelix.ui

class CategoryTabKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
