/*
 * Describes a store listing; omitted rating defaults to 4.8 and other numbers to zero.
 */
package com.quarelix.data

data class Store(
    val id: String,
    val name: String,
    val description: String = "",
    val rating: Double = 4.8,
    val sales: Int = 0,
    val deliveryFee: Double = 0.0,
    val logo: String = ""
)
