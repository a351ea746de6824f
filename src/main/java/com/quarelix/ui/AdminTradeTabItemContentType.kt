/*
 * Maps a lazy-list index to the content type of the withdraw item at that position.
 */
package com.quarelix.ui

import com.quarelix.data.AdminWithdrawItem

internal class AdminTradeTabItemContentType(
    private val contentType: Function1<AdminWithdrawItem, Any?>,
    private val items: List<AdminWithdrawItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
