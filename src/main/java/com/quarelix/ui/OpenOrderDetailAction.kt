/*
 * Click callback that pushes the order-detail screen for this order's id onto the view model's
 * screen stack.
 */
package com.quarelix.ui

import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Order

internal class OpenOrderDetailAction(
    private val vm: AppViewModel,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        vm.push(Screen.OrderDetail(order.id))
    }
}
