/*
 * The merchant centre's pieces around MerchantScreen: its order section and order card, the
 * order CSV export, the apply screen and the products screen. Each hosts the fragment files of
 * its part.
 */
package com.quarelix.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.quarelix.Screen
import com.quarelix.data.MerchantApplication
import com.quarelix.data.MerchantOrder
import com.quarelix.data.MerchantProduct
import com.quarelix.data.MerchantStore
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The hub's order header (StoreOrderHeader with its CSV export); busy mirrors its exporting flag. */
@Composable
fun LazyItemScope.MerchantOrderSection(vm: AppViewModel, scope: CoroutineScope, context: Context, selectedStore: String?, busy: Boolean, onBusy: (Boolean) -> Unit) {
    val exporting = remember { mutableStateOf(busy) }
    val store = remember(selectedStore) { mutableStateOf(selectedStore) }
    LaunchedEffect(exporting.value) { onBusy(exporting.value) }
    StoreOrderHeader(scope, vm, context, exporting, store)(this)
}

/** Exports the selected store's orders as CSV and shares the file. */
internal suspend fun exportCsv(model: AppViewModel, context: Context, selectedStore: MutableState<String?>, exporting: MutableState<Boolean>) {
    try {
        val resp = model.api.exportMerchantOrders(selectedStore.value, null)
        shareCsv(context, resp, "quarelix-orders.csv", "青禾校园购订单导出", "导出订单 CSV")
        model.show("已生成 ${resp.filename}")
    } catch (e: Exception) {
        model.show(e.message ?: "导出失败")
    } finally {
        exporting.value = false
    }
}

/** One sub-order of the hub: number, status, items, receiver, and 立即发货 while paid. */
@Composable
fun MerchantOrderItem(order: MerchantOrder, vm: AppViewModel, scope: CoroutineScope, busyOrderId: String?, onBusy: (String?) -> Unit, onChanged: () -> Unit) {
    val busy = remember { mutableStateOf(busyOrderId) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(busy.value) { onBusy(busy.value) }
    LaunchedEffect(reload.value) { if (reload.value > 0) onChanged() }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("订单 ${order.orderNo}", fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            SoftTag(orderStatusCn(order.status), if (order.status == "paid") CG.orange else CG.sub)
        }
        Spacer(Modifier.height(6.dp))
        Text(order.items.joinToString("、", transform = OrderItemTitle), fontSize = 13.sp)
        Text("${order.addressName} ${order.addressDetail} · ${order.createdAt}", color = CG.sub, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("实付 ¥${money(order.payAmount)}", color = CG.red, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (order.status == "paid") {
                Button(onClick = ShipClickHandler(order, scope, busy, vm, reload), enabled = busy.value == null) { ShipButtonLabel(order, busy)(this) }
            }
        }
    }
}

private fun orderStatusCn(s: String) = when (s) {
    "pending_payment" -> "待支付"; "paid" -> "待发货"; "shipped" -> "已发货"; "completed" -> "已完成"
    "cancelled" -> "已取消"; "refunded" -> "已退款"; else -> s
}

/** 申请入驻: the application's status (审核中 / 未通过 with reason / 已通过) and the form. */
@Composable
fun MerchantApplyScreen(vm: AppViewModel) {
    val storeName = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val submitting = remember { mutableStateOf(false) }
    var application by remember { mutableStateOf<MerchantApplication?>(null) }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload.value) {
        loading = true
        runCatching { vm.api.merchantApplyStatus() }.onSuccess { application = it }.onFailure { vm.show(it.message ?: "加载失败") }
        loading = false
    }
    Column(Modifier.fillMaxSize().background(CG.bg).verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (loading) { LoadingView(); return@Column }
        application?.let { app ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(app.storeName, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    when (app.status) {
                        "pending" -> SoftTag("审核中", CG.orange)
                        "rejected" -> SoftTag("未通过", CG.red)
                        "approved" -> SoftTag("已通过", CG.green)
                        else -> SoftTag(app.status, CG.sub)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(when (app.status) {
                    "pending" -> "申请已提交，平台审核通过后自动开店。"
                    "rejected" -> "驳回原因：${app.rejectReason.ifBlank { "未填写" }}，可修改后重新提交。"
                    "approved" -> "店铺已开通，去商家中心发布商品、接单发货吧。"
                    else -> ""
                }, color = CG.sub, fontSize = 12.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(12.dp))
        }
        if (application == null || application?.status == "rejected") {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp)) {
                OutlinedTextField(storeName.value, { storeName.value = it }, Modifier.fillMaxWidth(), label = { Text("店铺名称") }, singleLine = true)
                OutlinedTextField(contact.value, { contact.value = it }, Modifier.fillMaxWidth(), label = { Text("联系方式") }, singleLine = true)
                OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = { Text("经营内容 / 申请说明") })
                Spacer(Modifier.height(14.dp))
                PrimaryButton(if (submitting.value) "提交中…" else "提交申请",
                    enabled = !submitting.value && storeName.value.isNotBlank() && contact.value.isNotBlank()) {
                    submitting.value = true
                    scope.launch { MerchantApplySubmit(vm, storeName, contact, reason, reload, submitting).submit() }
                }
            }
        }
    }
}

/** Shown on 商品管理 when the account owns no store. */
@Composable
fun EmptyStoreHint(vm: AppViewModel) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(18.dp)) {
        Text("你还没有店铺", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("入驻审核通过后才能发布商品。", color = CG.sub, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        PrimaryButton("申请开店") { vm.push(Screen.MerchantApply) }
    }
}

/** 商品管理: publish, edit, on/off shelf, delete (archive), archived list and restore. */
@Composable
fun MerchantProductsScreen(vm: AppViewModel) {
    var stores by remember { mutableStateOf<List<MerchantStore>?>(null) }
    var selectedStore by remember { mutableStateOf<String?>(null) }
    val products = remember { mutableStateOf<List<MerchantProduct>>(emptyList()) }
    val showArchived = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<MerchantProduct?>(null) }
    val deleteTarget = remember { mutableStateOf<MerchantProduct?>(null) }
    val title = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val stock = remember { mutableStateOf("") }
    val sub = remember { mutableStateOf("") }
    val coverUrl = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            uploading.value = true
            scope.launch { CoverImageUpload(vm, context, uri, uploading, coverUrl).upload() }
        }
    }

    LaunchedEffect(reload.value, showArchived.value) {
        runCatching {
            val list = vm.api.merchantStores()
            stores = list
            if (selectedStore == null) selectedStore = list.firstOrNull()?.id
            selectedStore?.let { products.value = vm.api.merchantProducts(it, showArchived.value) }
        }.onFailure { vm.show(it.message ?: "加载失败") }
    }
    // Opening a form fills it: empty for a new product, the product's values for an edit.
    LaunchedEffect(showAdd.value, editing.value) {
        val p = editing.value
        title.value = p?.title ?: ""; price.value = p?.let { money(it.price) } ?: ""
        stock.value = p?.stock?.toString() ?: ""; sub.value = ""; coverUrl.value = p?.cover ?: ""
    }

    val list = stores
    if (list == null) { LoadingView(); return }
    Column(Modifier.fillMaxSize().background(CG.bg)) {
    // The publish / edit form sits above the list while open.
    if (showAdd.value || editing.value != null) {
        val p = editing.value
        Column(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(14.dp)) {
            Text(if (p == null) "发布新商品" else "编辑商品", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("商品名称") }, singleLine = true)
            OutlinedTextField(price.value, { price.value = it }, Modifier.fillMaxWidth(), label = { Text("价格（元）") }, singleLine = true)
            OutlinedTextField(stock.value, { stock.value = it }, Modifier.fillMaxWidth(), label = { Text("库存") }, singleLine = true)
            if (p == null) OutlinedTextField(sub.value, { sub.value = it }, Modifier.fillMaxWidth(), label = { Text("副标题") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { coverPicker.launch("image/*") }, enabled = !uploading.value) {
                    Text(if (uploading.value) "上传中…" else if (coverUrl.value.isBlank()) "上传封面" else "更换封面")
                }
                if (coverUrl.value.isNotBlank()) Text("封面已就绪", color = CG.green, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { showAdd.value = false; editing.value = null }) { Text("取消") }
                if (p == null) MerchantPublishButton(scope, vm, title, price, stock, sub, coverUrl, showAdd, reload).Content()
                else TextButton(onClick = {
                    saving.value = true
                    scope.launch { EditProductSaveAction(vm, p, title, price, stock, coverUrl, { editing.value = null; reload.value++ }, saving).save() }
                }, enabled = !saving.value) { with(EditProductSaveLabel(saving)) { Content() } }
            }
        }
    }
    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (list.isEmpty()) {
            item { EmptyStoreHintItem(vm)(this) }
            return@LazyColumn
        }
        item { with(MerchantProductsAddButton(showAdd)) { Content() } }
        item { ProductsHeaderRow(products, showArchived)(this) }
        if (products.value.isEmpty()) item { EmptyProductsItem(showArchived)(this) }
        MerchantProductList(products.value, vm, scope, editing, deleteTarget, reload)
    }

    }
    deleteTarget.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除商品") },
            text = { Text(if (p.reviewStatus == "archived") "「${p.title}」将被永久删除。" else "「${p.title}」将下架并移入归档，可在归档中恢复。") },
            confirmButton = { TextButton(onClick = { scope.launch { deleteMerchantProduct(vm, p, deleteTarget, reload) } }) { Text("确定删除", color = CG.red) } },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
        )
    }
}
