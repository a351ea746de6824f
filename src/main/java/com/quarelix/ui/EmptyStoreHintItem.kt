/*
 * Lazy-list item lambda that ignores its scope and shows EmptyStoreHint with the view model it was
 * given.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.AppViewModel

internal class EmptyStoreHintItem(private val vm: AppViewModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyStoreHint(vm)
    }
}
