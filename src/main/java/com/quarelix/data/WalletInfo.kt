package com.quarelix.data

/** 钱包：余额、冻结金额（提现审核中）与流水。 */
data class WalletInfo(
    val balance: Double,
    val frozen: Double,
    val txns: List<WalletTxn>,
)
