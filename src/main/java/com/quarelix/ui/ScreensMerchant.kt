/*
 * Renders the merchant hub. It loads the account's stores and the selected store's orders, then
 * shows a header, a navigation menu and a body that is one of four states: loading, error, no
 * store, or order list. All loading runs in one LaunchedEffect keyed on refreshKey, so anything
 * that needs fresh data only increments that counter: a finished logo upload, a store pick, or an
 * order item's callback. Screen state lives in remember, so it survives recomposition but resets
 * when the screen leaves composition.
 */
package com.quarelix.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.MerchantOrder
import com.quarelix.data.MerchantStore
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch

@Composable
fun MerchantScreen(vm: AppViewModel) {
    // An empty stores list means the account owns no store. That hides the logo button and shows
    // the open-a-store panel instead of orders.
    var stores by remember { mutableStateOf<List<MerchantStore>>(emptyList()) }
    var orders by remember { mutableStateOf<List<MerchantOrder>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // selectedStore is null until the first load picks the first store's id. It is kept across
    // later reloads, so a refresh does not jump back to the first store.
    var selectedStore by remember { mutableStateOf<String?>(null) }
    // Only used as the LaunchedEffect key. Each increment cancels a load still in progress and
    // starts a new one.
    val refreshKeyState = remember { mutableStateOf(0) }
    var refreshKey by refreshKeyState
    // busyOrderId and busy are handed to child order views together with setters. This screen only
    // stores them and passes them down.
    var busyOrderId by remember { mutableStateOf<String?>(null) }
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    // "订单与发货" folds the menu away so the order list has the screen.
    var ordersOnly by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // GetContent opens the system content picker for the MIME filter given at launch. A null Uri
    // means nothing was picked, and nothing happens.
    val logoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Set before the coroutine starts so the button label changes at once. The coroutine
            // uses the composition scope, so leaving the screen cancels the upload.
            uploading = true
            scope.launch {
                // Clears uploading and, after a saved logo, bumps refreshKey, which refetches
                // stores so the header can show the new logo.
                uploadMerchantLogo(vm, context, uri, uploadingState, refreshKeyState)
            }
        }
    }

    // Runs on first composition and whenever refreshKey changes. Stores are fetched before orders
    // because the default selection needs the list. For example, with stores A and B and nothing
    // selected, A is chosen and merchantOrders(A, null) follows. With no stores, merchantOrders
    // gets a null store.
    LaunchedEffect(refreshKey) {
        loading = true
        error = null
        try {
            stores = vm.api.merchantStores()
            if (selectedStore == null) selectedStore = stores.firstOrNull()?.id
            orders = vm.api.merchantOrders(selectedStore, null)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // A newer refreshKey cancelled this load; that is not a failure.
            throw e
        } catch (e: Throwable) {
            // A failure in either call leaves the lists that were not yet assigned unchanged and
            // stores the message for the error branch. If stores load but orders fail, stores are
            // updated and orders keep their old value.
            error = e.message
        } finally {
            // Cleared in finally, so the loading view ends after both success and failure.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().background(CG.bg)) {
        // Header
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(CG.blue, Color(0xFF3F8CFF))))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Always shows the first store's logo, whichever store is selected. With no stores, an
            // empty url is passed.
            Box(Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(CG.surface), contentAlignment = Alignment.TopStart) {
                CoverImage(stores.firstOrNull()?.logo ?: "", vm, Modifier.fillMaxSize(), size = 24)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("商家中心", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Pending counts are summed over all stores. For example, stores with pendingShip
                // 2 and 3 give 5.
                Text(
                    if (stores.isEmpty()) "当前账号不是商家，请用商家手机号登录（如 13900000001）"
                    else "共 ${stores.size} 家店铺 · 待发货 ${stores.sumOf { it.pendingShip }} 单",
                    color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp
                )
            }

            // 换 LOGO 入口（仅商家可见）
            if (stores.isNotEmpty()) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.18f))
                        .clickable { logoPicker.launch("image/*") }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text(if (uploading) "上传中…" else "换 LOGO", color = Color.White, fontSize = 11.sp)
                }
            }
        }

        // 功能菜单
        if (ordersOnly) Column(
            Modifier.fillMaxWidth().padding(12.dp)
                .clip(RoundedCornerShape(14.dp)).background(CG.surface)
        ) {
            MerchantMenu("☰", "功能菜单", "看板、商品、评价、配送、结算…") { ordersOnly = false }
        } else Column(
            Modifier.fillMaxWidth().padding(12.dp)
                .clip(RoundedCornerShape(14.dp)).background(CG.surface)
        ) {
            // Menu rows appear for every account, merchant or not. A click passes one Screen to
            // vm.push.
            MerchantMenu("📊", "数据看板", "日期筛选 / 导出 / 多店对比") { vm.push(Screen.MerchantDashboard) }
            DividerLine()
            MerchantMenu("📦", "商品管理", "发布、上架/下架") { vm.push(Screen.MerchantProducts) }
            DividerLine()
            MerchantMenu("🚚", "订单与发货", "本店待发货订单") { ordersOnly = true }
            DividerLine()
            MerchantMenu("💬", "评价管理", "查看评价、回复买家") { vm.push(Screen.MerchantReviews) }
            DividerLine()
            MerchantMenu("🛵", "配送设置", "自提 / 商家配送 / 快递") { vm.push(Screen.DeliverySettings) }
            DividerLine()
            MerchantMenu("🧾", "食品经营资质", "提交与查看电子许可证") { vm.push(Screen.MerchantFood) }
            DividerLine()
            MerchantMenu("↩️", "退款处理", "买家退款申请") { vm.push(Screen.MerchantRefunds) }
            DividerLine()
            MerchantMenu("💰", "结算", "待结算 → 钱包 → 提现") { vm.push(Screen.Settlement) }
            DividerLine()
            MerchantMenu("📝", "申请入驻", "还不是商家？提交申请") { vm.push(Screen.MerchantApply) }
        }

        // The branches are checked in order. Loading wins over error, and error wins over the
        // no-store panel, so a failed first load shows the error text even for a non-merchant.
        if (loading) {
            LoadingView()
        } else if (error != null) {
            EmptyView("加载失败：${error}")
        } else if (stores.isEmpty()) {
            Column(Modifier.padding(16.dp)) {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(18.dp)) {
                    Text("你还没有店铺", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text("提交入驻申请，平台审核通过后自动开店，就能发布商品、接单发货。", color = CG.sub, fontSize = 12.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(14.dp))
                    PrimaryButton("申请开店") { vm.push(Screen.MerchantApply) }
                }
                Spacer(Modifier.height(10.dp))
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(18.dp)) {
                    Text("开店需要准备", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    listOf("店铺名称与经营内容", "联系方式（手机号）", "售卖食品需提交食品经营资质").forEach {
                        Text("· $it", color = CG.sub, fontSize = 12.sp, lineHeight = 20.sp)
                    }
                }
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Store switcher: selecting a store reloads its orders
                item {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface).padding(vertical = 12.dp)) {
                        // Each store is shown as its pending count over its name. The selected
                        // store's count is drawn in blue. A click sets selectedStore and bumps
                        // refreshKey, so the effect refetches the store list and that store's
                        // orders.
                        stores.forEach { store ->
                            Box(Modifier.clickable { selectedStore = store.id; refreshKey++ }) {
                                MerchantStat(store.name, store.pendingShip, if (store.id == selectedStore) CG.blue else CG.sub)
                            }
                        }
                    }
                }
                item {
                    MerchantOrderSection(vm, scope, context, selectedStore, busy) { busy = it }
                }
                // The placeholder is added only for an empty list. In that case items below adds
                // nothing.
                if (orders.isEmpty()) {
                    item { EmptyView("暂无订单") }
                }
                // The trailing lambda bumps refreshKey, which lets an order item request a full
                // reload of stores and orders.
                items(orders) { order ->
                    MerchantOrderItem(order, vm, scope, busyOrderId, { busyOrderId = it }) { refreshKey++ }
                }
            }
        }
    }
}

/**
 * The whole row is clickable. Padding comes after clickable, so the touch area and ripple include
 * the padded space.
 */
@Composable
private fun MerchantMenu(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = 17.sp); Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = CG.sub, fontSize = 10.sp)
        }
        Text("›", color = CG.sub, fontSize = 16.sp)
    }
}

/**
 * The value is shown above the label, and only the value takes the given colour. There is start
 * padding only, which spaces the stats apart in the switcher row.
 */
@Composable
private fun MerchantStat(label: String, value: Int, color: Color) {
    Column(Modifier.padding(start = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = CG.sub, fontSize = 9.sp)
    }
}
