package com.quarelix.ui

// Default content type for the product list: every item maps to null.
object ProductNullContentType : (Any?) -> Nothing? {
  /**
   * The argument is ignored, so no item gets its own type.
   */
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
