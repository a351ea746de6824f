/*
 * Immutable value for one cart line, with price as Double and qty and available as Int counts.
 */
package com.quarelix.data

data class CartItem(
    val cartId: String,
    val skuId: String,
    val productId: String,
    val title: String,
    val cover: String,
    val skuName: String,
    val price: Double,
    val qty: Int,
    val selected: Boolean,
    val available: Int
)
