/*
 * Holds a product's views, average stay seconds and heat.
 */
package com.quarelix.data

/**
 * heat is stored as given and is not computed from the other fields.
 */
data class DashboardHeat(
    val productId: String = "",
    val title: String = "",
    val views: Int = 0,
    val avgStaySec: Double = 0.0,
    val heat: Double = 0.0
)
