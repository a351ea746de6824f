/*
 * Wraps a PointsInfo as a lazy-list item lambda that draws PointsHeaderCard for it, ignoring the
 * item scope.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quarelix.data.PointsInfo

internal class PointsHeaderItem(private val info: PointsInfo) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) { PointsHeaderCard(info) }
}
