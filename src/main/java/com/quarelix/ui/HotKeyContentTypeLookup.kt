package com.quarelix.ui

import com.quarelix.data.HotKeyword

// Maps a list index to the content type of the hot keyword at that index.
class HotKeyContentTypeLookup(
  private val contentType: (HotKeyword) -> Any?,
  private val items: List<HotKeyword>,
) : (Int) -> Any? {
  /**
   * index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
