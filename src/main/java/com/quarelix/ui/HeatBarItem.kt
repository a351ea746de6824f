/*
 * Holds a MerchantDashboard and, when invoked in a lazy list item, passes its heatProducts and
 * avgStaySec to HeatBarCard.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.data.MerchantDashboard

/** 数据看板 - 热卖商品 + 平均停留 */
internal class HeatBarItem(private val d: MerchantDashboard) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HeatBarCard(d.heatProducts, d.avgStaySec)
    }
}
