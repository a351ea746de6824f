/*
 * Holds a MerchantDashboard and, when invoked in a lazy list item, passes it whole to
 * DashboardKpis.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.data.MerchantDashboard

/** 数据看板 - KPI 指标 */
internal class DashboardKpisItem(private val d: MerchantDashboard) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DashboardKpis(d)
    }
}
