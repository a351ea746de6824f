/*
 * Plain value for a recharge order; payUrl defaults empty, dev false.
 */
package com.quarelix.data

data class RechargeOrder(
    val orderId: String,
    val provider: String,
    val payUrl: String = "",
    val dev: Boolean = false
)
