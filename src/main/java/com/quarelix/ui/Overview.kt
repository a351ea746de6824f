/*
 * Bundles today's GMV, order and user counts with trend points, named queue counts, top stores and
 * recent orders.
 */
package com.quarelix.ui

internal data class Overview(
    val todayGmv: Double,
    val todayOrders: Int,
    val todayUsers: Int,
    val trend: List<TrendPoint>,
    val queues: Map<String, Int>,
    val topStores: List<StoreItem>,
    val recentOrders: List<OrderItem>
)
