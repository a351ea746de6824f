/*
 * Holds one settlement entry, with its creation time kept as a string.
 */
package com.quarelix.data

data class SettlementRecord(
    val id: String,
    val amount: Double,
    val orderCount: Int,
    val createdAt: String
)
