/*
 * Merchant summary where id, name and status are required, and the four count fields default to
 * zero.
 */
package com.quarelix.data

data class AdminMerchantDetail(
    val id: String, val name: String, val status: String,
    val ownerName: String = "", val ownerPhone: String = "",
    val products: Int = 0, val licenses: Int = 0, val settlements: Int = 0, val orderCount: Int = 0
)
