package com.quarelix.ui

import com.quarelix.data.AdminApplication

internal class AdminReviewAppKeyAt(
    private val key: (AdminApplication) -> Any,
    private val items: List<AdminApplication>,
) : (Int) -> Any {
    /**
     * Turns a per-item key into a per-index one; index must be within items' bounds.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
