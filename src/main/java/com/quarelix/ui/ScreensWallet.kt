/*
 * Renders the wallet: a balance card, top-up and withdraw buttons, and the transaction list, all
 * from one vm.api.wallet call. The reload counter is the LaunchedEffect key, so bumping it
 * refetches while the previous WalletInfo stays on screen. The dialog string picks which dialog is
 * open. The top-up dialog can create a recharge order and poll its status, or take the quick
 * vm.topup path. The withdraw dialog hands its amount to submitWithdraw together with a shared
 * busy flag.
 */
package com.quarelix.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.RechargeOrder
import com.quarelix.data.WalletInfo
import com.quarelix.data.WalletTxn
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch

/** 校园钱包：余额 / 冻结（提现审核中）、充值、提现、流水。 */
@Composable
fun WalletScreen(vm: AppViewModel) {
    var info by remember { mutableStateOf<WalletInfo?>(null) }
    // Only ever incremented; its value matters only as a change that restarts the load.
    var reload by remember { mutableStateOf(0) }
    var dialog by remember { mutableStateOf<String?>(null) } // "topup" / "withdraw"
    LaunchedEffect(reload) {
        runCatching { vm.api.wallet() }.onSuccess { info = it }.onFailure { vm.show(it.message ?: "加载失败") }
    }
    val w = info
    // info is never reset to null, so this loading view appears only before the first successful
    // load.
    if (w == null) { LoadingView(); return }
    LazyColumn(Modifier.fillMaxSize().background(CG.bg), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brush.verticalGradient(listOf(CG.blue, Color(0xFF3F8CFF)))).padding(20.dp)) {
                Text("钱包余额（元）", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text("¥${money(w.balance)}", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                // The frozen amount is labelled as under withdrawal review; the line is hidden
                // when it is zero or less.
                if (w.frozen > 0) Text("提现审核中 ¥${money(w.frozen)}", color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f)) { PrimaryButton("充值") { dialog = "topup" } }
                Box(Modifier.weight(1f)) { GhostButton("提现") { dialog = "withdraw" } }
            }
        }
        item { SectionTitle("钱包流水") }
        // With no transactions the empty item is shown, and items(0) below adds nothing.
        if (w.txns.isEmpty()) item { EmptyView("暂无流水") }
        items(w.txns.size, key = WalletTxnKeyFunction({ (it as WalletTxn).id }, w.txns),
            contentType = WalletTxnContentTypeFunction(WalletTxnNullContentType, w.txns)) { i -> WalletTxnRow(w.txns[i]) }
    }
    // Closing the top-up dialog always reloads, whether or not anything was paid; the withdraw
    // dialog reloads only through onDone, so cancelling leaves the data as is.
    when (dialog) {
        "topup" -> TopupDialog(vm, onClose = { dialog = null; reload++ })
        "withdraw" -> WithdrawDialog(vm, w.balance, onClose = { dialog = null }, onDone = { dialog = null; reload++ })
    }
}

/**
 * Maps a transaction type code to its label; any unknown code falls back to a generic
 * balance-change label.
 */
private fun txnLabel(type: String) = when (type) {
    "topup" -> "充值"; "purchase" -> "购物支付"; "refund" -> "退款"; "withdraw" -> "提现"
    "withdraw_return" -> "提现退回"; "settle" -> "结算入账"; else -> "余额变动"
}

@Composable
private fun WalletTxnRow(txn: WalletTxn) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CG.surface).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A non-blank note wins; a blank or whitespace-only note shows the type label instead.
            Text(txn.note.ifBlank { txnLabel(txn.type) }, color = CG.text, fontSize = 13.sp)
            Text(txn.createdAt, color = CG.sub, fontSize = 10.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Zero counts as income: amount -12.5 gives "-" plus money(12.5) in text colour, while
            // 0 gives "+" plus money(0) in green.
            Text((if (txn.amount >= 0) "+" else "-") + money(kotlin.math.abs(txn.amount)), color = if (txn.amount >= 0) CG.green else CG.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("余额 ${money(txn.balanceAfter)}", color = CG.sub, fontSize = 9.sp)
        }
    }
}

/**
 * 充值：「微信支付」下一张充值单（recharge），待支付时可查询状态（rechargeStatus）；开发单（dev）
 * 可直接模拟支付（mockPay）。「快捷充值（演示）」走 vm.topup。
 */
@Composable
private fun TopupDialog(vm: AppViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var amount by remember { mutableStateOf("") }
    var order by remember { mutableStateOf<RechargeOrder?>(null) }
    var status by remember { mutableStateOf("") }
    // Drives both pay buttons: "12.5" gives 12.5, while "0", "." and "1.2.3" all give null and
    // keep the buttons disabled.
    val parsedAmount = amount.toDoubleOrNull()?.takeIf { it > 0 }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("钱包充值") },
        text = {
            Column {
                // Typing keeps only digits and dots; the field locks once an order exists, so the
                // amount cannot drift from the order.
                OutlinedTextField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.fillMaxWidth(), label = { Text("充值金额") }, singleLine = true, enabled = order == null)
                val o = order
                if (o != null) {
                    Spacer(Modifier.height(8.dp))
                    // Any status string other than "paid", including unknown ones returned by
                    // rechargeStatus, reads as pending.
                    Text("充值单 ${o.orderId} · ${if (status == "paid") "已支付" else "待支付"}", color = CG.sub, fontSize = 12.sp)
                    // Opens the payment URL in whatever activity handles ACTION_VIEW; the button
                    // hides once paid or when the order carries no URL.
                    if (o.payUrl.isNotBlank() && status != "paid") TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.payUrl))) }) { Text("去支付") }
                    if (o.dev && status != "paid") TextButton(onClick = {
                        scope.launch {
                            // A failed mockPay only shows a toast; the status query below still
                            // runs.
                            runCatching { vm.api.mockPay(o.orderId) }.onFailure { vm.show(it.message ?: "支付失败") }
                            // If the status query throws, the previous status is kept instead of
                            // being cleared.
                            status = runCatching { vm.api.rechargeStatus(o.orderId) }.getOrDefault(status)
                            // refreshMe runs only when the query confirms payment.
                            if (status == "paid") { vm.show("充值成功"); vm.refreshMe() }
                        }
                    }) { Text("模拟支付（开发）") }
                    if (status != "paid") TextButton(onClick = {
                        scope.launch { status = runCatching { vm.api.rechargeStatus(o.orderId) }.getOrDefault(status); vm.show(if (status == "paid") "充值成功" else "尚未支付") }
                    }) { Text("查询支付结果") }
                } else {
                    // The quick path waits for the topup job to finish before closing, so the
                    // reload triggered by onClose runs after that job has completed. It is enabled
                    // only while parsedAmount is non-null.
                    TextButton(enabled = parsedAmount != null, onClick = { scope.launch { vm.topup(parsedAmount!!).join(); onClose() } }) { Text("快捷充值（演示）") }
                }
            }
        },
        confirmButton = {
            if (order == null) Button(enabled = parsedAmount != null, onClick = {
                scope.launch {
                    // On success the order is stored and status becomes pending, which swaps the
                    // dialog into its order view and hides this confirm button; on failure only a
                    // toast appears.
                    runCatching { vm.api.recharge(parsedAmount!!) }
                        .onSuccess { order = it; status = "pending" }
                        .onFailure { vm.show(it.message ?: "下单失败") }
                }
            }) { Text("微信支付") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(if (status == "paid") "完成" else "关闭") } },
    )
}

/** 提现：金额不超过余额，提交后等待平台审核（submitWithdraw）。 */
@Composable
private fun WithdrawDialog(vm: AppViewModel, balance: Double, onClose: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    // Passed to submitWithdraw as the holder itself so that function can change it; while it is
    // true the confirm button stays disabled, blocking a second submit.
    val busy = remember { mutableStateOf(false) }
    // Same parsing rule as the top-up dialog; the dialog shows the balance but does not compare
    // the amount with it before submitting.
    val parsedAmount = amount.toDoubleOrNull()?.takeIf { it > 0 }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("申请提现") },
        text = {
            Column {
                Text("可提现余额 ¥${money(balance)}", color = CG.sub, fontSize = 12.sp)
                OutlinedTextField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.fillMaxWidth(), label = { Text("提现金额") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(enabled = parsedAmount != null && !busy.value, onClick = {
                busy.value = true
                scope.launch { submitWithdraw(vm, parsedAmount!!, onDone, busy) }
            }) { WithdrawButtonLabel(busy) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
    )
}
