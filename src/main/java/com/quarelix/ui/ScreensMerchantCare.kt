/*
 * The merchant centre's food licences (食品经营资质) and refund requests (退款处理). Each hosts the
 * fragment files of its part: submitFoodLicense, and ApproveRefundClick / RejectRefundClick.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.FoodLicense
import com.quarelix.data.RefundItem
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch

/** 食品经营资质: the store's licences (expiring soon marked) and the form to submit one. */
@Composable
fun MerchantFoodScreen(vm: AppViewModel) {
    val category = remember { mutableStateOf("food") }
    val licenseNo = remember { mutableStateOf("") }
    val expireAt = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val submitting = remember { mutableStateOf(false) }
    var licenses by remember { mutableStateOf<List<FoodLicense>?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload.value) {
        runCatching { vm.api.merchantFoodLicenses() }.onSuccess { licenses = it }
            .onFailure { licenses = emptyList(); vm.show(it.message ?: "加载失败") }
    }
    val list = licenses
    if (list == null) { LoadingView(); return }
    LazyColumn(Modifier.fillMaxSize().background(CG.bg), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(14.dp)) {
                Text("提交电子许可证", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Row {
                    listOf("food", "drink", "snack", "bakery").forEach { c ->
                        FilterChip(category.value == c, { category.value = c }, { Text(categoryCn(c)) })
                        Spacer(Modifier.width(6.dp))
                    }
                }
                OutlinedTextField(licenseNo.value, { licenseNo.value = it }, Modifier.fillMaxWidth(), label = { Text("许可证编号") }, singleLine = true)
                OutlinedTextField(expireAt.value, { expireAt.value = it }, Modifier.fillMaxWidth(), label = { Text("有效期至（yyyy-MM-dd）") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                PrimaryButton(if (submitting.value) "提交中…" else "提交审核", !submitting.value) {
                    when {
                        licenseNo.value.isBlank() -> vm.show("请填写许可证编号")
                        expireAt.value.isBlank() -> vm.show("请填写有效期")
                        else -> {
                            submitting.value = true
                            scope.launch { submitFoodLicense(vm, category, licenseNo, expireAt, reload, submitting) }
                        }
                    }
                }
            }
        }
        item { SectionTitle("已提交的证照") }
        if (list.isEmpty()) item { EmptyView("还没有提交过证照") }
        items(list, key = { it.id }) { license ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${categoryCn(license.category)} · ${license.licenseNo}", fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    if (license.soon) { SoftTag("即将到期", CG.orange); Spacer(Modifier.width(6.dp)) }
                    when (license.status) {
                        "pending" -> SoftTag("审核中", CG.orange)
                        "approved" -> SoftTag("已通过", CG.green)
                        "rejected" -> SoftTag("未通过", CG.red)
                        else -> SoftTag(license.status, CG.sub)
                    }
                }
                Text("${license.storeName} · 有效期至 ${license.expireAt.take(10)}", color = CG.sub, fontSize = 11.sp)
                if (license.note.isNotBlank()) Text("驳回原因：${license.note}", color = CG.red, fontSize = 11.sp)
            }
        }
    }
}

/** 退款处理: buyers' refund requests for the merchant's stores, approved or rejected while pending. */
@Composable
fun MerchantRefundsScreen(vm: AppViewModel) {
    val reload = remember { mutableStateOf(0) }
    var refunds by remember { mutableStateOf<List<RefundItem>?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload.value) {
        runCatching { vm.api.merchantRefunds() }.onSuccess { refunds = it }
            .onFailure { refunds = emptyList(); vm.show(it.message ?: "加载失败") }
    }
    val list = refunds
    if (list == null) { LoadingView(); return }
    if (list.isEmpty()) { EmptyView("暂无退款申请"); return }
    LazyColumn(Modifier.fillMaxSize().background(CG.bg), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(list, key = { it.id }) { refund ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("订单 ${refund.orderNo}", fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    when (refund.status) {
                        "pending" -> SoftTag("待处理", CG.orange)
                        "approved" -> SoftTag("已退款", CG.green)
                        "rejected" -> SoftTag("已拒绝", CG.red)
                        else -> SoftTag(refund.status, CG.sub)
                    }
                }
                Text("原因：${refund.reason} · ${refund.createdAt}", color = CG.sub, fontSize = 11.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("退款 ¥${money(refund.amount)}", color = CG.red, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (refund.status == "pending") {
                        TextButton(onClick = RejectRefundClick(scope, vm, refund, reload)) { Text("拒绝", color = CG.sub) }
                        TextButton(onClick = ApproveRefundClick(scope, vm, refund, reload)) { Text("同意退款", color = CG.blue) }
                    }
                }
            }
        }
    }
}
