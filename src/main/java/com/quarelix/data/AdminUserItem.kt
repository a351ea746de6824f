/*
 * Describes one row of a user list: identity, student and admin flags, balance, order count and
 * creation time.
 */
package com.quarelix.data

/**
 * Only id, phone and nickname must be given; the other fields have defaults.
 */
data class AdminUserItem(
    val id: String,
    val phone: String,
    val nickname: String,
    val isStudent: Boolean = false,
    val isAdmin: Boolean = false,
    val balance: Double = 0.0,
    val orderCount: Int = 0,
    val createdAt: String = ""
)
