/*
 * Turns refund rejection into a no-argument click callback that runs the suspending rejectRefund
 * in the supplied coroutine scope.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.RefundItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RejectRefundClick(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val item: RefundItem,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the outcome shows up only through reload and the displayed message.
        scope.launch { rejectRefund(model, item, reload) }
    }
}
