/*
 * Holds a MerchantDashboard and, when invoked in a lazy list item, passes it whole to
 * DashboardHero.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.data.MerchantDashboard

/** 数据看板 - 顶部总览 */
internal class DashboardHeroItem(private val d: MerchantDashboard) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DashboardHero(d)
    }
}
