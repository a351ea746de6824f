/*
 * Adapts a transaction list into an indexed lazy-list item lambda that draws PointTxnRow for the
 * entry at each index. The scope is ignored.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quarelix.data.PointTxn

internal class PointTxnItem(private val items: List<PointTxn>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) = PointTxnRow(items[index])
}
