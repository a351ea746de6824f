/*
 * Turns a per-item contentType lambda into a lookup by list index.
 */
package com.quarelix.ui

class CouponCenterContentTypeFunction(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
