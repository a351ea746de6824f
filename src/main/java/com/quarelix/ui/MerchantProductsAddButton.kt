/*
 * Puts a publish-new-product button in a lazy list item; clicking only sets the shared add flag to
 * true.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MerchantProductsAddButton(
    private val showAddState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        PrimaryButton("＋ 发布新商品", onClick = { showAddState.value = true })
    }
}
