/*
 * Holds one store's settlement amounts; omitted settleable becomes 0.0 and settleDays 1.
 */
package com.quarelix.data

data class SettlementStore(
    val storeId: String,
    val storeName: String,
    val pending: Double,
    val settleable: Double = 0.0,
    val settleDays: Int = 1,
    val settled: Double,
    val orderCount: Int
)
