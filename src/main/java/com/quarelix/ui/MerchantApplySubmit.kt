/*
 * Submits a merchant application from shared form fields, reporting the outcome and clearing the
 * submitting flag afterwards.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal class MerchantApplySubmit(
    private val vm: AppViewModel,
    private val storeNameState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val reloadState: MutableState<Int>,
    private val submittingState: MutableState<Boolean>,
) {
    suspend fun submit() {
        runCatching { vm.api.applyMerchant(storeNameState.value, contactState.value, reasonState.value) }
            .onSuccess {
                vm.show("已提交，等待审核")
                // Increments the shared reload counter, e.g. 3 to 4; only success changes it.
                reloadState.value = reloadState.value + 1
            }
            .onFailure { vm.show(it.message ?: "提交失败") }
        // Reached after success or failure alike.
        submittingState.value = false
    }
}
