package com.quarelix.ui

import com.quarelix.data.HotKeyword

// Maps a list index to the key of the hot keyword at that index.
class HotKeyKeyLookup(
  private val key: (HotKeyword) -> Any,
  private val items: List<HotKeyword>,
) : (Int) -> Any {
  /**
   * index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
