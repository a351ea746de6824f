/*
 * Shows a seller's settlement summary. It fetches SettlementInfo from vm.api.settlement(), then
 * draws one card per store with its pending, settleable and settled amounts, followed by a
 * wallet-balance card and the list of past settlement records. All screen state lives in
 * remembered locals. The reload counter keys the LaunchedEffect, so incrementing it after a
 * successful settle triggers a fresh fetch. Settling runs in a coroutine from
 * rememberCoroutineScope and is guarded by the shared busy flag.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.data.SettlementInfo
import com.quarelix.ui.theme.CG

import kotlinx.coroutines.launch

@Composable
fun SettlementScreen(vm: AppViewModel) {
    // Stays null until the first successful fetch; a failed refetch keeps the previous value
    // because only onSuccess assigns it.
    var info by remember { mutableStateOf<SettlementInfo?>(null) }
    // Starts true so the first frame shows LoadingView rather than hitting the null-info early
    // return.
    var loading by remember { mutableStateOf(true) }
    // One flag for all store cards, so a settle in flight disables every store's button, not just
    // the tapped one.
    var busy by remember { mutableStateOf(false) }
    // Bumping reload re-runs the LaunchedEffect below and refetches the settlement info
    var reload by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // A failed fetch shows its message and loading is cleared either way, so a failed first load
    // leaves an empty screen rather than an endless spinner.
    LaunchedEffect(reload) { loading = true; loadCatching { vm.api.settlement() }.onSuccess { info = it }.onFailure { vm.show(it.message ?: "加载失败") }; loading = false }

    Column(Modifier.fillMaxSize().background(CG.bg).verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (loading) { LoadingView() } else {
            // With no data, returning from the Column lambda draws nothing below the loading
            // branch.
            val settlement = info ?: return@Column
            settlement.stores.forEach { store ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp)) {
                    Text(store.storeName, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text("待结算", fontSize = 11.sp, color = CG.sub)
                            Text("¥" + money(store.pending), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = CG.orange)
                            Text("${store.orderCount} 笔已收货订单", fontSize = 10.sp, color = CG.sub)
                            Text("可结算 ¥" + money(store.settleable) + "（到账期）", fontSize = 10.sp, color = CG.green)
                        }
                        Column(Modifier.weight(1f)) {
                            Text("已结算", fontSize = 11.sp, color = CG.sub)
                            Text("¥" + money(store.settled), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = CG.green)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Enabled only when idle and settleable is positive; a store with pending
                    // money but settleable 0 keeps the button disabled.
                    PrimaryButton(if (busy) "结算中…" else "立即结算 ¥" + money(store.settleable), enabled = !busy && store.settleable > 0) {
                        busy = true
                        scope.launch {
                            // settle() takes no store argument, and its numeric result is what the
                            // toast reports as settled; on success the screen refetches via reload
                            // and the user data is refreshed.
                            runCatching { vm.api.settle() }.onSuccess { amount ->
                                vm.show("已结算 ¥${money(amount)}，可在钱包提现"); reload++; vm.refreshMe()
                            }.onFailure { vm.show(it.message ?: "结算失败") }
                            // Runs after both success and failure, so the buttons always re-enable
                            // once the call ends.
                            busy = false
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp)) {
                Row { Text("钱包可提现", fontSize = 13.sp, color = CG.sub); Spacer(Modifier.weight(1f)); Text("¥" + money(settlement.walletBalance), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = CG.blue) }
                Spacer(Modifier.height(4.dp))
                Text("结算后金额进入校园钱包，再到「我的钱包」申请提现。", fontSize = 10.sp, color = CG.sub)
            }
            Spacer(Modifier.height(12.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp)) {
                Text("结算记录", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // The placeholder only covers the empty case; otherwise the loop below draws one
                // row per record.
                if (settlement.records.isEmpty()) Text("暂无记录", fontSize = 12.sp, color = CG.sub)
                settlement.records.forEach { record ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Keeps the first 19 characters of createdAt, which for a
                        // yyyy-MM-ddTHH:mm:ss timestamp drops fractional seconds or offset, then
                        // replaces T with a space for display.
                        Column(Modifier.weight(1f)) { Text("¥" + money(record.amount) + " · ${record.orderCount} 笔", fontSize = 13.sp); Text(record.createdAt.take(19).replace("T", " "), fontSize = 10.sp, color = CG.sub) }
                        SoftTag("已结算", CG.green)
                    }
                    DividerLine()
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}
