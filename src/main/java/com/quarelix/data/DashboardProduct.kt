/*
 * Holds a title with its quantity and amount.
 */
package com.quarelix.data

/**
 * Defaults give an empty title and zero qty and amount.
 */
data class DashboardProduct(val title: String = "", val qty: Int = 0, val amount: Double = 0.0)
