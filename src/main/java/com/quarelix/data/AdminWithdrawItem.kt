package com.quarelix.data

/** 管理员审提现列表项 */
data class AdminWithdrawItem(
    val id: String,
    val amount: Double,
    val nickname: String = "",
    val phone: String = "",
    val status: String,
    val createdAt: String = ""
)
