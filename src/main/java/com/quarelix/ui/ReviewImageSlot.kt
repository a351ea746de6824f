/*
 * Holds a url string and a preview string; data-class equality compares both fields.
 */
package com.quarelix.ui

internal data class ReviewImageSlot(
    val url: String,
    val preview: String
)
