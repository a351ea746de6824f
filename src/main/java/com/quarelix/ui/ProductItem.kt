/*
 * Draws the product at a given index as a row card whose click calls productClick with the view
 * model and that product.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quarelix.AppViewModel
import com.quarelix.data.Product

class ProductItem(
  private val items: List<Product>,
  private val vm: AppViewModel,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val p = items[index]
    // Keyed on both, so a new product gets a new handler.
    val onClick = remember(vm, p) { { productClick(vm, p) } }
    RowItemCard(p = p, onClick = onClick)
  }
}
