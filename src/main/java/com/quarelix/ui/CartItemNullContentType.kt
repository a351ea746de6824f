/*
 * Content-type lambda that ignores its argument and always returns null.
 */
package com.quarelix.ui

object CartItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
