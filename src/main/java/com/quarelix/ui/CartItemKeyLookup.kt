/*
 * Maps a list index to the key function's result for that cart item.
 */
package com.quarelix.ui

import com.quarelix.data.CartItem

class CartItemKeyLookup(
    private val key: (CartItem) -> Any,
    private val items: List<CartItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
