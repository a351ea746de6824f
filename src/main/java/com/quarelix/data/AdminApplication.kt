/*
 * Store application record that needs only id and storeName; status defaults to "pending".
 */
package com.quarelix.data

data class AdminApplication(
    val id: String, val storeName: String, val contact: String = "",
    val reason: String = "", val phone: String = "", val nickname: String = "",
    val status: String = "pending"
)
