/*
 * Describes a product; storeName defaults to empty and reviewStatus to "reviewing".
 */
package com.quarelix.data

data class AdminProduct(
    val id: String,
    val title: String,
    val price: Double,
    val storeName: String = "",
    val reviewStatus: String = "reviewing"
)
