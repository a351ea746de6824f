/*
 * A content-type function that returns null for every item, so all items share one content type.
 */
package com.quarelix.ui

object AdminMerchantsTabNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
