/*
 * Holds a MerchantDashboard and, when invoked in a lazy list item, passes its lowStock to
 * LowStockCard.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.data.MerchantDashboard

/** 数据看板 - 低库存告警 */
internal class LowStockItem(private val d: MerchantDashboard) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LowStockCard(d.lowStock)
    }
}
