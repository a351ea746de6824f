/*
 * Holds a MerchantDashboard and, when invoked in a lazy list item, passes only its statusCounts to
 * DonutChartCard.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.data.MerchantDashboard

/** 数据看板 - 状态分布 donut */
internal class DonutChartItem(private val d: MerchantDashboard) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DonutChartCard(d.statusCounts)
    }
}
