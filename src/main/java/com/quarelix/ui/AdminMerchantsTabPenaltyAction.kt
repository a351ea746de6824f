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
    // Toggles the store between paused and open; failures are ignored.
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Any status other than "paused", including unknown values, sends "suspend"; the same
            // reason text is sent for both actions.
            vm.api.adminPenalty(detail.id, if (detail.status == "paused") "resume" else "suspend", "违规暂停")
        }.onSuccess { vm.show("已更新店铺状态"); detailState.value = null }
    }
}
