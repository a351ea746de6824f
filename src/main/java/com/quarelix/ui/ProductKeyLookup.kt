package com.quarelix.ui

import com.quarelix.data.Product

// Maps a list index to the key of the product at that index.
class ProductKeyLookup(
  private val key: (Product) -> Any,
  private val items: List<Product>,
) : (Int) -> Any {
  /**
   * index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
