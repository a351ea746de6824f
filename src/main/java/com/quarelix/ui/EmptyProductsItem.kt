/*
 * Lazy-list item for an empty product list; it picks one of two messages from the shared
 * archived-toggle state and recomposes when that state changes.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class EmptyProductsItem(val showArchived: MutableState<Boolean>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        var showArchived by showArchived
        EmptyView(if (showArchived) "还没有商品" else "还没有在售商品")
    }
}
