/*
 * Holds one product listing as an immutable value in which only id and title are required and
 * every other field has a default.
 */
package com.quarelix.data

/**
 * As a data class, equality and copy() cover every field; by default rating is 4.9 but reviewAvg
 * is 0.0, store is null and available is true.
 */
data class Product(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val cover: String = "",
    val price: Double = 0.0,
    val originPrice: Double = 0.0,
    val sales: Int = 0,
    val rating: Double = 4.9,
    val tags: String = "",
    val categoryId: String = "",
    val coverThumb: String = "",
    val thumbInline: String = "",
    // 商家信息 + 规格
    val store: Store? = null,
    val skus: List<Sku> = emptyList(),
    // 可购状态 + 评价 + 收藏价/降价
    val available: Boolean = true,
    val unavailableReason: String = "",
    val reviewCount: Int = 0,
    val reviewAvg: Double = 0.0,
    val favoriteCount: Int = 0,
    val favoritePrice: Double = 0.0,
    val priceDrop: Double = 0.0
)
