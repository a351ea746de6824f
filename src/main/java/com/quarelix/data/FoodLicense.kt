package com.quarelix.data

/** One food-operation license record. */
data class FoodLicense(
    val id: String,
    val category: String,
    val licenseNo: String,
    val expireAt: String,
    val status: String,
    val soon: Boolean = false,
    val note: String = "",
    val createdAt: String = "",
    val storeName: String = "",
)
