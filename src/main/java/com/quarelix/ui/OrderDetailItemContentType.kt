/*
 * Maps a list index to its item's content type through the wrapped lambda.
 */
package com.quarelix.ui

internal class OrderDetailItemContentType(private val contentType:(Any?)->Any?,private val items:List<Any?>):Function1<Int,Any?>{override fun invoke(index:Int):Any?=contentType(items[index])}
