/*
 * Forwards a checkbox change for one cart item to updateCart with a null quantity, passing
 * ReloadAfterSelect so the reload counter can be incremented.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.CartItem

internal class CartItemSelectAction(
    private val vm: AppViewModel,
    private val item: CartItem,
    private val reload: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        vm.updateCart(item.cartId, null, checked, ReloadAfterSelect(reload))
    }
}
