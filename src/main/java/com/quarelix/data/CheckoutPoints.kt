/*
 * Points balance, usable maximum, and points applied with their money discount.
 */
package com.quarelix.data

data class CheckoutPoints(
    val balance: Int = 0,
    val maxPoints: Int = 0,
    val usePoints: Boolean = false,
    val pointsUsed: Int = 0,
    val pointsDiscount: Double = 0.0,
)
