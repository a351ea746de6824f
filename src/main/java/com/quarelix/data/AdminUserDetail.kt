/*
 * Holds one user's full account state: balance and frozen amounts, email verification, student and
 * admin flags, order and coupon counts, and store names.
 */
package com.quarelix.data

/**
 * Only id, phone and nickname are required; status starts as "active" and banReason as empty.
 */
data class AdminUserDetail(
    val id: String,
    val phone: String,
    val nickname: String,
    val status: String = "active",
    val balance: Double = 0.0,
    val frozen: Double = 0.0,
    val email: String = "",
    val emailVerified: Boolean = false,
    val isStudent: Boolean = false,
    val isAdmin: Boolean = false,
    val orderCount: Int = 0,
    val couponCount: Int = 0,
    val storeNames: List<String> = emptyList(),
    val banReason: String = ""
)
