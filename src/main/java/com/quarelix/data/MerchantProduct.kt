/*
 * Immutable product record; only id, title and price must be given, the rest default.
 */
package com.quarelix.data

data class MerchantProduct(
    val id: String,
    val title: String,
    val price: Double,
    val cover: String = "",
    val status: String = "on",
    val reviewStatus: String = "approved",
    val sales: Int = 0,
    val stock: Int = 0
)
