/*
 * Holds one date's gmv, order and view figures.
 */
package com.quarelix.data

/**
 * Every field defaults to empty or zero, so no arguments are needed.
 */
data class DashboardDay(
    val date: String = "",
    val gmv: Double = 0.0,
    val orders: Int = 0,
    val views: Int = 0
)
