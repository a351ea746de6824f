/*
 * Maps a list index to its item's key; the index must lie within items.
 */
package com.quarelix.ui

internal class OrderDetailItemKey(private val key:(Any?)->Any,private val items:List<Any?>):Function1<Int,Any>{override fun invoke(index:Int):Any=key(items[index])}
