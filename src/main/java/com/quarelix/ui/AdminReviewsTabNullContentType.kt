/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.quarelix.ui

internal object AdminReviewsTabNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
