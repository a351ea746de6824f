/*
 * Content-type function that returns null for every item, so all items count as one content type.
 */
package com.quarelix.ui

internal object StoreProductNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
