/*
 * Renders one row of an admin withdrawal list inside a lazy list, picking the entry by index from
 * the given items. The left side shows the amount and the requester's nickname and phone, and the
 * right side holds approve and decline buttons. Each button's click handler comes from its own
 * action object. Both action objects receive the same coroutine scope, view model, entry and
 * reload state, so the two handlers share that state with the list that hosts this row.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.data.AdminWithdrawItem
import com.quarelix.ui.theme.CG

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.AdminTradeTabItemContent(
    items: List<AdminWithdrawItem>,
    coroutineScope: CoroutineScope,
    viewModel: AppViewModel,
    reload: MutableState<Int>,
    index: Int
) {
        // The index must lie within items, or this lookup throws before anything is drawn.
        val w = items[index]
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CG.surface).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives this text column whatever width is left after both buttons
                    // are measured.
                    Column(Modifier.weight(1f)) {
                        Text("¥${money(w.amount)}", color = CG.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("${w.nickname} · ${w.phone}", color = CG.sub, fontSize = 11.sp)
                    }
                    TextButton(onClick = AdminWithdrawApproveAction(coroutineScope, viewModel, w, reload)) { Text("通过") }
                    Button(
                        onClick = AdminWithdrawDeclineAction(coroutineScope, viewModel, w, reload),
                        shape = RoundedCornerShape(18.dp), modifier = Modifier.height(32.dp)
                    ) { Text("拒绝", fontSize = 12.sp) }
                }
}
