package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.AdminWithdrawItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminWithdrawDeclineAction(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val item: AdminWithdrawItem,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Passing false declines. runCatching keeps a failed call from escaping the coroutine, and
        // only success increments reload; a failure shows its message.
        scope.launch { runCatching { model.api.adminReviewWithdrawal(item.id, false) }.onSuccess { model.show("已拒绝提现"); reload.value++ }.onFailure { model.show(it.message ?: "操作失败") } }
    }
}
