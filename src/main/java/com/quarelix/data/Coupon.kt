/*
 * Holds one coupon's settings and counts as a single immutable value.
 */
package com.quarelix.data

/**
 * Only id and title are required; the rest default, e.g. ownerType "platform", couponType
 * "amount".
 */
data class Coupon(
    val id: String,
    val title: String,
    val ownerType: String = "platform",
    val storeName: String = "",
    val couponType: String = "amount",
    val value: Double = 0.0,
    val minSpend: Double = 0.0,
    val remaining: Int = 0,
    val claimed: Int = 0,
    val soldOut: Boolean = false,
    val endAt: String = ""
)
