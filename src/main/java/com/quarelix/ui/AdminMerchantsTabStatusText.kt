/*
 * Composable row content that labels the pause/resume toggle from the captured merchant status.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quarelix.data.AdminMerchantDetail
import com.quarelix.ui.theme.CG

internal class AdminMerchantsTabStatusText(
    private val detail: AdminMerchantDetail
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Uses the same "paused" test as the penalty action, so the label matches the request that
        // action sends.
        Text(if (detail.status == "paused") "恢复营业" else "暂停营业", color = CG.orange, fontSize = 12.sp)
    }
}
