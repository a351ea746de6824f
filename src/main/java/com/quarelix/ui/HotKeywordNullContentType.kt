package com.quarelix.ui

// Default content type for the hot keyword list: every item maps to null.
object HotKeywordNullContentType : (Any?) -> Nothing? {
  /**
   * The argument is ignored, so no item gets its own type.
   */
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
