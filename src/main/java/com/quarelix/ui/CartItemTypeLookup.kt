/*
 * Maps a list index to the contentType function's result for the item at that index.
 */
package com.quarelix.ui

import com.quarelix.data.CartItem

class CartItemTypeLookup(
    private val contentType: (CartItem) -> Any?,
    private val items: List<CartItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
