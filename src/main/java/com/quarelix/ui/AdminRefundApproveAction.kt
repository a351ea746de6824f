/*
 * Approves one refund item through the API in a launched coroutine and reports the outcome.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.AdminRefundItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminRefundApproveAction(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val item: AdminRefundItem,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Passing true approves; only success bumps reload, and a failure caught here shows
            // its message or a fallback.
            runCatching { model.api.adminReviewRefund(item.id, true) }
                .onSuccess { model.show("已仲裁退款"); reload.value += 1 }
                .onFailure { model.show(it.message ?: "操作失败") }
        }
    }
}
