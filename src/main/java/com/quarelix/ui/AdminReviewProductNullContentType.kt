/*
 * Returns null for every item, whatever its value.
 */
package com.quarelix.ui

object AdminReviewProductNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
