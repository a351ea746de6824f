package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.RefundItem

/**
 * Only a successful review increments reload; a failed call shows its message.
 */
internal suspend fun rejectRefund(model: AppViewModel, item: RefundItem, reload: MutableState<Int>) { runCatching { model.api.reviewRefund(item.id, false) }.onSuccess { reload.value = reload.value + 1; model.show("已拒绝") }.onFailure { model.show(it.message ?: "操作失败") } }
