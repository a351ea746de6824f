package com.quarelix.data

/** 签到结果。 */
data class CheckinResult(
    val ok: Boolean = true,
    val points: Int = 0,
    val balance: Int = 0,
    val totalEarned: Int = 0,
    val streak: Int = 0,
    val todayChecked: Boolean = true,
)
