/*
 * Carries one refund entry: order number, amount and status, with optional phone and creation
 * time.
 */
package com.quarelix.data

data class AdminRefundItem(
    val id: String,
    val orderNo: String,
    val amount: Double,
    val phone: String = "",
    val status: String,
    val createdAt: String = ""
)
