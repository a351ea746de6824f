package com.quarelix.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object MyCouponNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
