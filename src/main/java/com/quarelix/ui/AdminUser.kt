/*
 * Immutable user row holding contact details, a status string, a Double balance and an order
 * count.
 */
package com.quarelix.ui

internal data class AdminUser(
    val id: String,
    val name: String,
    val phone: String,
    val status: String,
    val balance: Double,
    val orders: Int,
)
