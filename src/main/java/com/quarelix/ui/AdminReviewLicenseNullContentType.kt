/*
 * Content-type function for lazy list items that returns null for every item.
 */
package com.quarelix.ui

internal object AdminReviewLicenseNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
