/*
 * Renders the product at a list index as a RowItemCard, and tapping the card pushes that product's
 * ProductDetail screen onto the view model.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Product

class CategoryTabItemContent(
    private val items: List<Product>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        RowItemCard(p) { vm.push(Screen.ProductDetail(p.id)) }
    }
}
