/*
 * Holds review summary values.
 */
package com.quarelix.data

/** 评价汇总：条数、均分与各星级条数 */
data class ReviewSummary(
    val count: Int = 0,
    val avg: Double = 0.0,
    // 星级 -> 条数
    val stars: Map<Int, Int> = emptyMap()
) {
    /**
     * Star levels missing from the map give 0, not null.
     */
    fun starsOf(star: Int): Int = stars[star] ?: 0
}
