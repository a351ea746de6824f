/*
 * Immutable refund record with an id, tying an orderNo and phone to an amount.
 */
package com.quarelix.ui

internal data class AdminRefund(
    val id: String,
    val orderNo: String,
    val phone: String,
    val amount: Double,
)
