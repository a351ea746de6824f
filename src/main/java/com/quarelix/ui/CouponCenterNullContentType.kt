/*
 * Maps every item, whatever it is, to a null result.
 */
package com.quarelix.ui

internal object CouponCenterNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
