package com.quarelix.data

/** 钱包流水：type 为 "purchase"、"topup" 等，amount 支出为负。 */
data class WalletTxn(
    val id: String,
    val type: String,
    val amount: Double,
    val balanceAfter: Double,
    val note: String,
    val createdAt: String,
)
