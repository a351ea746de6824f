/*
 * Approves one food license from the admin list. It launches the review call in the given scope
 * and reports the result through vm.show.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminFoodLicense
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 管理端食品许可证审核：通过食品许可证，成功后刷新列表并提示。 */
internal class ApproveFoodLicenseAction(
        private val scope: CoroutineScope,
        private val vm: AppViewModel,
        private val license: AdminFoodLicense,
        private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed call does not reload and shows its message. Approvals send an empty reason.
            runCatching { vm.api.reviewFoodLicense(license.id, true, "") }
                    .onSuccess {
                        // Incrementing the shared counter, for example from 4 to 5, gives reload a
                        // new value that readers of this state can use to refetch the list.
                        reload.value = reload.value + 1
                        vm.show("已通过，已生成电子许可证")
                    }.onFailure { vm.show(it.message ?: "操作失败") }
        }
    }
}
