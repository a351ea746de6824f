package com.quarelix.data

/** 签到/积分体系。 */
data class PointsInfo(
    val balance: Int = 0,
    val totalEarned: Int = 0,
    val todayChecked: Boolean = false,
    val streak: Int = 0,
    val nextStreak: Int = 0,
    val todayPoints: Int = 0,
    val base: Int = 5,
    val maxBonus: Int = 5,
    val dailyMax: Int = 10,
    val transactions: List<PointTxn> = emptyList()
)
