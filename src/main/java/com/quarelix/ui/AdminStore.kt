/*
 * Immutable store row with owner contact, a status string, and product and order counts.
 */
package com.quarelix.ui

internal data class AdminStore(
    val id: String,
    val name: String,
    val owner: String,
    val phone: String,
    val status: String,
    val products: Int,
    val orders: Int,
)
