package com.quarelix.data

/** 登录返回结果 */
data class AuthResult(
    val token: String,
    val user: User,
    val needPhone: Boolean = false,
    val isNew: Boolean = false
)
