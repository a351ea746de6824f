package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.AdminWithdrawItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminWithdrawApproveAction(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val item: AdminWithdrawItem,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Passing true approves. A failed call is caught by runCatching, leaves reload
        // unchanged and shows its message.
        scope.launch { runCatching { model.api.adminReviewWithdrawal(item.id, true) }.onSuccess { model.show("已通过提现"); reload.value += 1 }.onFailure { model.show(it.message ?: "操作失败") } }
    }
}
