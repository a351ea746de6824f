/*
 * Holds aggregate counts and a gmv total; every field defaults to zero, so an empty summary needs
 * no arguments.
 */
package com.quarelix.data

data class AdminSummary(
    val users: Int = 0,
    val stores: Int = 0,
    val pendingApplications: Int = 0,
    val reviewingProducts: Int = 0,
    val orders: Int = 0,
    val gmv: Double = 0.0
)
