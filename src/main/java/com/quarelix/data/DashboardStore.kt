/*
 * Holds one store's sales and traffic figures; every field defaults to an empty string or zero.
 */
package com.quarelix.data

data class DashboardStore(
    val storeId: String = "",
    val name: String = "",

    val gmv: Double = 0.0,
    val orders: Int = 0,
    val uniqueBuyers: Int = 0,
    val avgOrder: Double = 0.0,

    val views: Int = 0,
    val uniqueVisitors: Int = 0,
    val avgStaySec: Double = 0.0,
    val heatScore: Double = 0.0,
)
