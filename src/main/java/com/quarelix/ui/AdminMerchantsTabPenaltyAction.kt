/*
 * Sends a suspend or resume penalty request for the merchant's store. On success it shows a fixed
 * notice and clears the detail state. On failure it shows the error's message, or a fixed fallback
 * when there is none.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminMerchantDetail
import kotlinx.coroutines.CoroutineScope

internal class AdminMerchantsTabPenaltyAction(
    private val vm: AppViewModel,
    private val detail: AdminMerchantDetail,
    private val detailState: MutableState<AdminMerchantDetail?>
) : suspend (CoroutineScope) -> Unit {
    // Toggles the store between paused and open; a failure shows its message.
    override suspend fun invoke(scope: CoroutineScope) {
        loadCatching {
            // The action comes from the status captured when this object was built: "paused" sends
            // "resume", and any other value sends "suspend".
            vm.api.adminPenalty(detail.id, if (detail.status == "paused") "resume" else "suspend", "违规暂停")
        }.onSuccess { vm.show("已更新店铺状态"); detailState.value = null }
            .onFailure { vm.show(it.message ?: "操作失败") }
    }
}
