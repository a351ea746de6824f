package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.AppViewModel
import com.quarelix.data.HomeData

// Home list item: the bento block at the top of the home screen.
internal class HomeBentoItem(private val data: HomeData, private val vm: AppViewModel) : @Composable (LazyItemScope) -> Unit {
    /**
     * The item scope is not used.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Draws the bento block from the data and view model captured at construction.
        HomeBento(data, vm)
    }
}
