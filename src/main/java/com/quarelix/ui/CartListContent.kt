/*
 * Bundles the cart screen's state holders, view model, coroutine scope and checkout preview into a
 * function object that, given a LazyListScope, hands them all to buildCartList. Each state goes in
 * as its MutableState holder, not as a snapshot of its value.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.Address
import com.quarelix.data.CartItem
import com.quarelix.data.CartStore
import com.quarelix.data.CheckoutPreview
import kotlinx.coroutines.CoroutineScope

class CartListContent(
    private val preview: CheckoutPreview?,
    private val dialogState: MutableState<Boolean>,
    private val addrState: MutableState<Address?>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val reloadState: MutableState<Int>,
    private val cartState: MutableState<List<CartStore>>,
    private val selectState: MutableState<Set<Int>>,
    private val editState: MutableState<CartItem?>,
    private val removeState: MutableState<CartItem?>,
    private val totalState: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Arguments are positional, and editState and removeState share the type
        // MutableState<CartItem?>, so swapping them would still compile; keep this order in step
        // with buildCartList's parameters.
        buildCartList(
            preview,
            dialogState,
            addrState,
            scope,
            vm,
            reloadState,
            cartState,
            selectState,
            editState,
            removeState,
            totalState,
            listScope,
        )
    }
}
