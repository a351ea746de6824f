package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel

/**
 * Clears submitting after success and failure alike, because runCatching catches any exception
 * from the call.
 */
private suspend fun submitFoodLicense(model: AppViewModel, category: MutableState<String>, reload: MutableState<Int>, submitting: MutableState<Boolean>) {
    runCatching { model.api.submitFoodLicense(category.value, "", "") }.onSuccess { reload.value = reload.value + 1; model.show("已提交，等待审核") }.onFailure { model.show(it.message ?: "提交失败") }
    submitting.value = false
}
