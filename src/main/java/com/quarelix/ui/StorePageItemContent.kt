/*
 * Renders the product at a given index as a row card. Clicking the card pushes that product's
 * detail screen through the view model.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Product

internal class StorePageItemContent(
    private val items: List<Product>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val product = items[index]
        RowItemCard(product, { vm.push(Screen.ProductDetail(product.id)) })
    }
}
