package com.quarelix.data

// ============================================================
// 管理员数据模型
// ============================================================

data class AdminOrderDetail(
    val id: String,
    val orderNo: String,
    val status: String,
    val payAmount: Double = 0.0,
    val goodsAmount: Double = 0.0,
    val deliveryFee: Double = 0.0,
    val discount: Double = 0.0,
    val deliveryMethod: String = "merchant",
    val nickname: String = "",
    val phone: String = "",
    val remark: String = "",
    val createdAt: String = "",
    val addressText: String = "",
    val items: List<String> = emptyList(),
    val refundStatus: String = ""
)
