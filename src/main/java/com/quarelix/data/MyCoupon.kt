/*
 * Immutable coupon record with both id and couponId; omitted fields default to an unused platform
 * amount coupon worth zero.
 */
package com.quarelix.data

data class MyCoupon(
    val id: String,
    val couponId: String,
    val title: String,
    val ownerType: String = "platform",
    val storeName: String = "",
    val couponType: String = "amount",
    val value: Double = 0.0,
    val minSpend: Double = 0.0,
    val status: String = "unused",
    val endAt: String = ""
)
