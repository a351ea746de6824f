/*
 * Store license record; the first five fields are required and status defaults to "pending".
 */
package com.quarelix.data

data class AdminFoodLicense(
    val id: String, val storeName: String, val category: String, val licenseNo: String,
    val expireAt: String, val nickname: String = "", val phone: String = "", val status: String = "pending"
)
