/*
 * Groups a summary, a list of reviews and a total count.
 */
package com.quarelix.data

data class ReviewsPage(
    val summary: ReviewSummary = ReviewSummary(),
    val items: List<ProductReview> = emptyList(),
    val total: Int = 0
)
