package com.quarelix.data

/** 商品规格。 */
data class Sku(
    val id: String,
    val name: String,
    val price: Double,
    val stock: Int,
)
