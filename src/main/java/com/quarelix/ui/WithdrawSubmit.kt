/*
 * Sends a withdrawal request, shows a success or error message, and clears the busy flag
 * afterward.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

suspend fun submitWithdraw(
    vm: AppViewModel,
    amount: Double,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching { vm.api.withdraw(amount) }
        .onSuccess {
            vm.show("提现申请已提交，等待平台审核")
            // Only called on success.
            onDone()
        }
        .onFailure { vm.show(it.message ?: "提交失败") }
    // Runs after either outcome, so the label resets even when the request fails.
    busy.value = false
}
