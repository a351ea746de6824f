package com.quarelix.ui

import com.quarelix.data.AdminApplication

internal class AdminReviewAppContentTypeAt(
    private val contentType: (AdminApplication) -> Any?,
    private val items: List<AdminApplication>,
) : (Int) -> Any? {
    /**
     * Looks up the item by index, then asks for its content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
