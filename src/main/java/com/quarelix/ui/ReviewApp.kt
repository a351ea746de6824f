/*
 * Pairs a string id with a title and sub text; data-class equality compares all three.
 */
package com.quarelix.ui

internal data class ReviewApp(
    val id: String,
    val title: String,
    val sub: String
)
