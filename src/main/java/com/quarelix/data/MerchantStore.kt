package com.quarelix.data

/**
 * Only id and name are required; rating defaults to 4.8 and counters to zero.
 */
data class MerchantStore(
    val id: String,
    val name: String,
    val description: String = "",
    val logo: String = "",
    val rating: Double = 4.8,
    val sales: Int = 0,
    val pendingShip: Int = 0,
    val toDeliver: Int = 0,
    val done: Int = 0,
    /** The saved delivery settings; no methods until the merchant saves them. */
    val deliveryMethods: List<String> = emptyList(),
    val pickupPlace: String = "",
    val deliveryFee: Double = 1.0
)
