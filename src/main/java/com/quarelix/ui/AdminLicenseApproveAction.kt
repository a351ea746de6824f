/*
 * Approves one food license as a no-argument callback that launches the review call on the given
 * scope.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminFoodLicense
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AdminLicenseApproveAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val license: AdminFoodLicense,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any failure, so reload increments only when the call succeeds.
        scope.launch { runCatching { vm.api.reviewFoodLicense(license.id, true, "") }.onSuccess { reload.value += 1 } }
    }
}
