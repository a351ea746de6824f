/*
 * Renders the ship button's text, which shows a busy label only while the shared busy id matches
 * this order's id.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.quarelix.data.MerchantOrder

internal class ShipButtonLabel(private val order: MerchantOrder, private val busyId: MutableState<String?>) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // Comparing ids keeps every other order's button on its normal label while one order
        // ships.
        Text(if (busyId.value == order.id) "发货中…" else "立即发货", fontSize = 13.sp)
    }
}
