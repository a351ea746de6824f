package com.quarelix.ui

import com.quarelix.data.Product

// Maps a list index to the content type of the product at that index.
class ProductContentTypeLookup(
  private val contentType: (Product) -> Any?,
  private val items: List<Product>,
) : (Int) -> Any? {
  /**
   * index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
