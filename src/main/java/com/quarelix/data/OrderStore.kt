/*
 * Groups an order's items under one store, with that store's own status and amount.
 */
package com.quarelix.data

data class OrderStore(
    val id: String,
    val storeName: String,
    val status: String,
    val payAmount: Double,
    val items: List<OrderItem>,
)
