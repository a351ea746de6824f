/*
 * A content-type function that returns null for every item.
 */
package com.quarelix.ui

internal object MerchantReviewsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
