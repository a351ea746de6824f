/*
 * Asks the view model to remove one cart item by its cartId, passing ReloadAfterRemove so the
 * reload counter can be incremented.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.CartItem

internal class CartRemoveAction(
    private val vm: AppViewModel,
    private val item: CartItem,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        vm.removeCart(item.cartId, ReloadAfterRemove(reload))
    }
}
