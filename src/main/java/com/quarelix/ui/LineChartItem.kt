/*
 * Passes the dashboard trend and the current lineMode value to LineChartCard. The card's callback
 * writes the chosen mode back into that shared state, so the new mode is read on recomposition.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quarelix.data.MerchantDashboard

/** 数据看板 - 趋势折线图,可切换线模式 */
internal class LineChartItem(
    private val d: MerchantDashboard,
    private val lineMode: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LineChartCard(d.trend, lineMode.value) { m -> lineMode.value = m }
    }
}
