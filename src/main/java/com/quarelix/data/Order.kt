/*
 * Immutable order record holding amounts as Double, times as strings, an optional address and the
 * order's items grouped by store.
 */
package com.quarelix.data

/**
 * Fields after payDeadline have defaults, so an order can be built with no address (null) and an
 * empty store list.
 */
data class Order(
    val id: String,
    val orderNo: String,
    val status: String,
    val payAmount: Double,
    val goodsAmount: Double,
    val deliveryFee: Double,
    val createdAt: String,
    val payDeadline: String,
    val address: Address? = null,
    val stores: List<OrderStore> = emptyList(),
    val remark: String = "",
    val deliveryMethod: String = "merchant",
    val refundStatus: String = "",
    val refundAmount: Double = 0.0,
    val canReview: Boolean = false,
    val itemCount: Int = 0,
    val reviewedCount: Int = 0,
)
