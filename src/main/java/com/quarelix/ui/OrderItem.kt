/*
 * Immutable order line with name, orderNo, Double amount and status; equality covers all four
 * fields.
 */
package com.quarelix.ui

internal data class OrderItem(val name: String, val orderNo: String, val amount: Double, val status: String)
