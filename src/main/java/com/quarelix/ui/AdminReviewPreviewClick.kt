/*
 * Click handler that shows an image preview by writing this image string into shared preview
 * state.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal class AdminReviewPreviewClick(
    private val img: String,
    private val previewImage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        previewImage.value = img
    }
}
