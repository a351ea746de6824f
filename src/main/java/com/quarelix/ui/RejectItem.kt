package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

suspend fun rejectItem(
    type: String,
    vm: AppViewModel,
    id: String,
    rejectReason: MutableState<String>,
    reload: MutableState<Int>
) {
    // On failure nothing reloads and the failure's message shows. Products are rejected without
    // a reason.
    loadCatching {
        when (type) {
            "app" -> vm.api.reviewApplication(id, false, rejectReason.value)
            "food" -> vm.api.reviewFoodLicense(id, false, rejectReason.value)
            else -> vm.api.reviewProduct(id, false)
        }
    }.onSuccess {
        reload.value++
        vm.show("已拒绝")
    }.onFailure { vm.show(it.message ?: "操作失败") }
}
