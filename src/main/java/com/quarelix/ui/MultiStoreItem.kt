/*
 * Holds a MerchantDashboard and, when invoked in a lazy list item, passes its stores to
 * MultiStoreCard.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.data.MerchantDashboard

/** 数据看板 - 多门店 */
internal class MultiStoreItem(private val d: MerchantDashboard) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MultiStoreCard(d.stores)
    }
}
