/*
 * Renders the withdrawal section title showing how many withdrawals are pending.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quarelix.data.AdminWithdrawItem

internal class AdminTradeTabWithdrawHeader(
    private val withdrawals: MutableState<List<AdminWithdrawItem>>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The count comes from withdrawals.value at composition, so replacing the list refreshes it.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) = SectionTitle("待审批提现（${withdrawals.value.size}）")
}
