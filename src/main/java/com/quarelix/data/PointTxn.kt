/*
 * One entry with an integer amount and the balance after it; every field defaults to empty or
 * zero.
 */
package com.quarelix.data

data class PointTxn(
    val id: String = "",
    val type: String = "",
    val amount: Int = 0,
    val balanceAfter: Int = 0,
    val note: String = "",
    val createdAt: String = "",
)
