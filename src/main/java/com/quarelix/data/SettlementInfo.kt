/*
 * Bundles per-store settlement figures, one wallet balance and past settlement records.
 */
package com.quarelix.data

data class SettlementInfo(
    val stores: List<SettlementStore>,
    val walletBalance: Double,
    val records: List<SettlementRecord>
)
