/*
 * Holds one merchant's details and totals; optional fields default to empty or zero.
 */
package com.quarelix.data

data class AdminMerchantItem(
    val id: String,
    val name: String,
    val status: String,
    val phone: String = "",
    val nickname: String = "",
    val products: Int = 0,
    val orders: Int = 0,
    val revenue: Double = 0.0
)
