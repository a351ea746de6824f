/*
 * Holds one merchant order with its store, status, paid amount, optional address, creation time
 * and line items.
 */
package com.quarelix.data

data class MerchantOrder(
    val id: String,
    val orderId: String,
    val orderNo: String,
    val storeName: String,
    val status: String,
    val payAmount: Double,
    val addressName: String = "",
    val addressDetail: String = "",
    val createdAt: String = "",
    val items: List<OrderItem> = emptyList()
)
