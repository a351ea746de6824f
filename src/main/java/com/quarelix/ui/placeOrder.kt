/*
 * Creates an order from the checkout selections, then refreshes cart and user data, pops the
 * current screen and pushes the new order's detail.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Address
import com.quarelix.data.MyCoupon

internal suspend fun placeOrder(
    vm: AppViewModel,
    addr: MutableState<Address?>,
    remark: MutableState<String>,
    coupon: MutableState<MyCoupon?>,
    delivery: MutableState<String>,
    usePoints: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // busy is reset in finally after both success and failure.
    try {
        // A null address throws here and is reported by the catch below.
        val result = vm.api.createOrder(addr.value!!.id, remark.value, coupon.value?.id, delivery.value, usePoints.value)
        vm.refreshCartCount(); vm.refreshMe(); vm.show("下单成功，请完成支付"); vm.pop(); vm.push(Screen.OrderDetail(result.orderId))
    } catch (e: Exception) { vm.show(e.message ?: "下单失败") } finally { busy.value = false }
}
