package com.quarelix.data

/** 当前登录用户。 */
data class User(
    val id: String,
    val phone: String,
    val nickname: String,
    val student: Student? = null,
    val isStudent: Boolean = false,
    val isAdmin: Boolean = false,
    val createdAt: Double = 0.0,
)
