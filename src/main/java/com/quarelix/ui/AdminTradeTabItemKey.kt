/*
 * Maps a lazy-list index to the key computed for the withdraw item there.
 */
package com.quarelix.ui

import com.quarelix.data.AdminWithdrawItem

internal class AdminTradeTabItemKey(
    private val key: Function1<AdminWithdrawItem, Any>,
    private val items: List<AdminWithdrawItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
