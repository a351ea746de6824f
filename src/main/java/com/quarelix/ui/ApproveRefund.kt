package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.RefundItem

/**
 * Passing true approves; only success increments reload, and a failure shows its message.
 */
internal suspend fun approveRefund(model: AppViewModel, item: RefundItem, reload: MutableState<Int>) { runCatching { model.api.reviewRefund(item.id, true) }.onSuccess { reload.value = reload.value + 1; model.show("已退款到买家钱包") }.onFailure { model.show(it.message ?: "操作失败") } }
