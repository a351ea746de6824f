/*
 * One purchased line with title, SKU name, unit price and quantity; the cover, IDs and reviewed
 * flag default to empty or false.
 */
package com.quarelix.data

data class OrderItem(
    val title: String,
    val skuName: String,
    val price: Double,
    val qty: Int,
    val cover: String = "",
    val id: String = "",
    val productId: String = "",
    val reviewed: Boolean = false,
)
