/*
 * Gives null as the content type for every item, whatever the item is.
 */
package com.quarelix.ui

internal object OrderDetailNullContentType:Function1<Any?,Nothing?>{override fun invoke(item:Any?):Nothing?=null}
