/*
 * Lazy-list item showing a fixed section header whose action calls goTab(1) on the view model.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.AppViewModel

internal class SectionHeaderItem(private val vm: AppViewModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader("限时秒杀", "校园好物低价抢", "更多") { vm.goTab(1) }
    }
}
