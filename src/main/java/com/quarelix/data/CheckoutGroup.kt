package com.quarelix.data

/** 预览：按商家分组的配送费与合计。 */
data class CheckoutGroup(
    val storeId: String,
    val storeName: String,
    val deliveryFee: Double,
    val goodsAmount: Double,
    val count: Int,
)
