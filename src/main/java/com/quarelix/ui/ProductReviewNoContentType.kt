/*
 * Content-type function that ignores its item and always returns null.
 */
package com.quarelix.ui

internal object ProductReviewNoContentType : (Any?) -> Nothing? {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: Any?): Nothing? = null
}
