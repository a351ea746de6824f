/*
 * Deletes the merchant's store through the API and reports the result through the view model: the
 * call's return value is shown on success, and the error message on failure.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminMerchantDetail
import kotlinx.coroutines.CoroutineScope

internal class AdminMerchantsTabDeleteAction(
    private val vm: AppViewModel,
    private val detail: AdminMerchantDetail,
    private val detailState: MutableState<AdminMerchantDetail?>,
    private val reloadState: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching also catches cancellation, so a cancelled call goes to the failure branch.
        runCatching { vm.api.adminDeleteStore(detail.id) }
            .onSuccess {
                vm.show(it)
                detailState.value = null
                // Setting the detail to null and adding one to the counter, for example 3 to 4,
                // gives both states new values for code that reads them.
                reloadState.value = reloadState.value + 1
            }
            .onFailure { vm.show(it.message ?: "操作失败") }
    }
}
