/*
 * Renders the refund section title with the current count of pending refunds.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quarelix.data.AdminRefundItem

internal class AdminTradeTabRefundHeader(
    private val refunds: MutableState<List<AdminRefundItem>>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Reading refunds.value during composition makes the title update when the list changes.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) = SectionTitle("待处理退款（${refunds.value.size}）")
}
