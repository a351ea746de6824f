/*
 * Summarizes one order; only nickname and createdAt may be omitted.
 */
package com.quarelix.data

data class AdminOrderItem(
    val id: String,
    val orderNo: String,
    val status: String,
    val payAmount: Double,
    val nickname: String = "",
    val createdAt: String = ""
)
