package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel

/**
 * Sends the screen's category, licence number and expiry. Clears submitting after success and
 * failure alike, because runCatching catches any exception from the call.
 */
internal suspend fun submitFoodLicense(model: AppViewModel, category: MutableState<String>, licenseNo: MutableState<String>, expireAt: MutableState<String>, reload: MutableState<Int>, submitting: MutableState<Boolean>) {
    runCatching { model.api.submitFoodLicense(category.value, licenseNo.value.trim(), expireAt.value.trim()) }.onSuccess { reload.value = reload.value + 1; model.show("已提交，等待审核") }.onFailure { model.show(it.message ?: "提交失败") }
    submitting.value = false
}
