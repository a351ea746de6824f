/*
 * Rejects one food license as a no-argument callback that sends the review call with a fixed
 * reason text on the given scope.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminFoodLicense
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AdminLicenseRejectAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val license: AdminFoodLicense,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Any exception leaves reload unchanged, and success adds one to it.
            runCatching { vm.api.reviewFoodLicense(license.id, false, "证照信息不完整") }
                .onSuccess { reload.value += 1 }
        }
    }
}
