package com.quarelix.data

/** 一条退款申请 */
data class RefundItem(
    val id: String,
    val orderNo: String,
    val amount: Double,
    val reason: String,
    val status: String,
    val createdAt: String = ""
)
