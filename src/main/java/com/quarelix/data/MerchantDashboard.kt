/*
 * Holds one snapshot of a merchant dashboard: today's totals, figures for a day range, status
 * counts, a daily trend and lists of products, low stock, heat and stores.
 */
package com.quarelix.data

/**
 * Every field has a default, so an instance can be built with no arguments; avgOrder is stored as
 * given, not derived from rangeGmv and rangeOrders.
 */
data class MerchantDashboard(
    val days: Int = 7,
    val storeNames: List<String> = emptyList(),
    val todayGmv: Double = 0.0,
    val todayOrders: Int = 0,
    val pendingShip: Int = 0,
    val rangeFrom: String = "",
    val rangeTo: String = "",
    val rangeGmv: Double = 0.0,
    val rangeOrders: Int = 0,
    val uniqueBuyers: Int = 0,
    val avgOrder: Double = 0.0,
    val statusCounts: Map<String, Int> = emptyMap(),
    val trend: List<DashboardDay> = emptyList(),
    val topProducts: List<DashboardProduct> = emptyList(),
    val lowStock: List<DashboardStock> = emptyList(),
    val trafficViews: Int = 0,
    val uniqueVisitors: Int = 0,
    val avgStaySec: Double = 0.0,
    val heatScore: Double = 0.0,
    val heatProducts: List<DashboardHeat> = emptyList(),
    val stores: List<DashboardStore> = emptyList()
)
