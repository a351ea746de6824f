/*
 * Sends a new quantity for one cart item to updateCart with a null checked flag, passing
 * ReloadAfterQuantity so the reload counter can be incremented.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.CartItem

internal class CartQuantityAction(
    private val vm: AppViewModel,
    private val item: CartItem,
    private val reload: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(quantity: Int) {
        vm.updateCart(item.cartId, quantity, null, ReloadAfterQuantity(reload))
    }
}
