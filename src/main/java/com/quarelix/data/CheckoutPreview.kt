/*
 * Checkout totals across per-store groups, with discount, coupon error text, delivery method and
 * points state.
 */
package com.quarelix.data

data class CheckoutPreview(
    val groups: List<CheckoutGroup>,
    val goodsAmount: Double,
    val deliveryFee: Double,
    val payAmount: Double,
    val discount: Double = 0.0,
    val couponError: String = "",
    val deliveryMethod: String = "merchant",
    val points: CheckoutPoints = CheckoutPoints(),
)
