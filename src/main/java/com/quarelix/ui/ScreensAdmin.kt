/*
 * Builds the admin console: a row of five tabs picks the panel to compose, covering users,
 * merchants, refunds and withdrawals, approval queues, and product reviews. Each panel keeps its
 * own remembered state and an integer reload counter. Actions bump the counter after a successful
 * call, which restarts the LaunchedEffect that refetches that panel's lists. Effect loads go
 * through loadCatching, so a fetch cancelled by a restart is not reported as a failure. Click
 * handlers launch in the panel's remembered scope and report errors through vm.show.
 */
package com.quarelix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.AdminApplication
import com.quarelix.data.AdminFoodLicense
import com.quarelix.data.AdminMerchantDetail
import com.quarelix.data.AdminMerchantItem
import com.quarelix.data.AdminProduct
import com.quarelix.data.AdminRefundItem
import com.quarelix.data.AdminUserDetail
import com.quarelix.data.AdminUserItem
import com.quarelix.data.AdminWithdrawItem
import com.quarelix.data.AllReviewsComparator
import com.quarelix.data.ProductReview
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch

/** Sets a user's status (with the ban reason typed in the panel) and refreshes the list. */
internal suspend fun saveUserStatus(model: AppViewModel, currentStatus: MutableState<String>, id: String, status: String,
                                    reason: String, reload: MutableState<Int>) {
    // The local status is written before reload is bumped, so the ban-reason field, shown only
    // while currentStatus is "active", updates at once instead of waiting for the detail refetch.
    // A failed call changes neither status nor reload and only shows the error.
    runCatching { model.api.adminSetUserStatus(id, status, reason) }
        .onSuccess { currentStatus.value = status; model.show("已封禁"); reload.value += 1 }
        .onFailure { model.show(it.message ?: "操作失败") }
}

/**
 * Several backend codes share one label; any code not listed is returned as is, so "fruit" would
 * display as "fruit".
 */
internal fun categoryCn(category: String) = when (category) {
    "tea", "drink" -> "饮品"; "food", "meal" -> "餐饮"; "snack" -> "零食"; "bakery" -> "烘焙"; else -> category
}

/**
 * The tab index lives only here. Switching tabs drops the previous panel from composition, so its
 * search text, selection and lists are rebuilt and refetched when the user returns to it.
 */
@Composable
fun AdminScreen(vm: AppViewModel) {
    var tab by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        ConsoleTabs(listOf("用户", "商家", "交易", "审核", "评价"), tab) { tab = it }
        // Indexes 0 to 3 pick their panel; 4, or any larger value, falls to the reviews panel.
        when (tab) {
            0 -> AdminUsersTab(vm)
            1 -> AdminMerchantsTab(vm)
            2 -> AdminTradeTab(vm)
            3 -> AdminReviewCentreTab(vm)
            else -> AdminReviewsTab(vm)
        }
    }
}

@Composable
private fun AdminUsersTab(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var users by remember { mutableStateOf<List<AdminUserItem>?>(null) }
    val detailState = remember { mutableStateOf<AdminUserDetail?>(null) }
    val currentStatus = remember { mutableStateOf("active") }
    val noticeTarget = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf<String?>(null) }
    val banReason = remember { mutableStateOf("") }
    // Restarts on every change to the search text or the counter and cancels the fetch in flight,
    // so while typing only the last query's result is stored. A failure shows the message and
    // stores an empty list, which brings up the empty view instead of the spinner.
    LaunchedEffect(query, reload.value) {
        users = loadCatching { vm.api.adminUsers(query) }.getOrElse { vm.show(it.message ?: "加载失败"); emptyList() }
    }
    // Refetches the open detail after an action bumps reload. It does nothing on first
    // composition, when no user is open. If the refetch fails, the previous detail stays on
    // screen.
    LaunchedEffect(reload.value) {
        detailState.value?.let { detail -> loadCatching { vm.api.adminUserDetail(detail.id) }.onSuccess { detailState.value = it } }
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(query, { query = it }, label = { Text("搜索昵称或手机号") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        detailState.value?.let { detail ->
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text("${detail.nickname} · ${detail.phone}", color = CG.text, fontWeight = FontWeight.SemiBold)
                // This label follows detail.status, while the ban field below follows
                // currentStatus. After saveUserStatus the two can differ until the detail refetch
                // lands.
                Text(if (detail.status == "active") "状态：正常" else "状态：已封禁（${detail.banReason}）",
                    color = if (detail.status == "active") CG.green else CG.red, fontSize = 13.sp)
                Text("余额 ¥${money(detail.balance)} · 订单 ${detail.orderCount}", color = CG.sub, fontSize = 12.sp)
                if (currentStatus.value == "active") OutlinedTextField(banReason.value, { banReason.value = it },
                    label = { Text("封禁原因") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Box(Modifier.horizontalScroll(rememberScrollState())) {
                    AdminUsersTabRowContent(vm, reload, currentStatus, noticeTarget, confirmDelete, scope, detailState, detail, banReason)
                }
            }
        }
        // The delegated property is copied into a local so the when below can smart-cast it from
        // nullable to a list.
        val list = users
        when {
            // Null only before the first load finishes; a failed load yields an empty list, not
            // null.
            list == null -> LoadingView()
            list.isEmpty() -> EmptyView("没有用户")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by user id, so a row's composition follows its user when a new
                // search reorders the results; all rows share one null content type.
                items(list.size, key = AdminUsersTabKeyAt({ u: AdminUserItem -> u.id }, list),
                    contentType = AdminUsersTabContentTypeAt(AdminUsersTabNullContentType, list)) { i ->
                    val user = list[i]
                    Text("${user.nickname} · ${user.phone}", color = CG.text, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable {
                            scope.launch {
                                // Opening a user seeds currentStatus from the fetched record and
                                // clears any ban reason typed for the previous user. A failure
                                // leaves the old panel in place and shows the error.
                                runCatching { vm.api.adminUserDetail(user.id) }.onSuccess {
                                    detailState.value = it; currentStatus.value = it.status; banReason.value = ""
                                }.onFailure { vm.show(it.message ?: "加载失败") }
                            }
                        }.padding(vertical = 8.dp))
                }
            }
        }
    }
    // The dialog stays up while confirmDelete holds an id. Cancel clears the id, but confirm does
    // not; it passes confirmDelete, along with the other holders, to deleteUserAndReport.
    confirmDelete.value?.let { uid ->
        AlertDialog(onDismissRequest = { confirmDelete.value = null }, title = { Text("永久删除该用户？") },
            text = { Text("删除后不可恢复，其店铺将一并关闭。") },
            confirmButton = { TextButton(onClick = { scope.launch { deleteUserAndReport(vm, uid, detailState, confirmDelete, reload) } }) { Text("确认删除", color = CG.red) } },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("取消") } })
    }
    // The close callback clears the target, which removes the dialog on the next composition.
    noticeTarget.value?.let { uid -> AdminNoticeDialog(vm, uid) { noticeTarget.value = null } }
}

/** 发送通知：收件人默认是当前用户，可在 adminNoticeTargets 里另选。 */
@Composable
private fun AdminNoticeDialog(vm: AppViewModel, userId: String, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    // Defaults to the user the dialog was opened for; tapping a name in the picker row replaces
    // it.
    var target by remember { mutableStateOf(userId) }
    var targets by remember { mutableStateOf<List<AdminUserItem>>(emptyList()) }
    // Fetched once per opening with an empty filter. A failure is not shown: the picker row just
    // stays empty, and the notice still goes to userId.
    LaunchedEffect(Unit) { targets = runCatching { vm.api.adminNoticeTargets("") }.getOrDefault(emptyList()) }
    AlertDialog(onDismissRequest = close, title = { Text("发送通知") },
        text = {
            Column {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    targets.forEach { recipient ->
                        Text(recipient.nickname, fontSize = 12.sp, color = if (recipient.id == target) CG.blue else CG.sub,
                            modifier = Modifier.clickable { target = recipient.id }.padding(6.dp))
                    }
                }
                OutlinedTextField(title, { title = it }, label = { Text("标题") }, singleLine = true)
                OutlinedTextField(content, { content = it }, label = { Text("内容") })
            }
        },
        confirmButton = {
            TextButton(enabled = title.isNotBlank() && content.isNotBlank(), onClick = {
                scope.launch {
                    // The dialog closes only after the send succeeds. On failure it stays open
                    // with title, content and recipient intact, so the send can be retried.
                    runCatching { vm.api.adminSendNotice(title, content, target) }
                        .onSuccess { vm.show("通知已发送"); close() }.onFailure { vm.show(it.message ?: "发送失败") }
                }
            }) { Text("发送") }
        },
        dismissButton = { TextButton(onClick = close) { Text("取消") } })
}

@Composable
private fun AdminMerchantsTab(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val reloadState = remember { mutableStateOf(0) }
    var stores by remember { mutableStateOf<List<AdminMerchantItem>?>(null) }
    val detailState = remember { mutableStateOf<AdminMerchantDetail?>(null) }
    // Keyed on both the counter and the open detail, but it fetches only while no merchant is
    // open. Closing the panel sets the detail to null, which restarts this effect and refetches
    // the list. Opening a merchant also restarts it, but no fetch runs.
    LaunchedEffect(reloadState.value, detailState.value) {
        if (detailState.value == null) stores = loadCatching { vm.api.adminMerchants() }.getOrElse { vm.show(it.message ?: "加载失败"); emptyList() }
    }
    Column(Modifier.fillMaxSize()) {
        detailState.value?.let { detail ->
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text(detail.name, color = CG.text, fontWeight = FontWeight.SemiBold)
                Text("${detail.ownerName} ${detail.ownerPhone} · 商品 ${detail.products} · 订单 ${detail.orderCount}", color = CG.sub, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The action objects are built at click time from the detail shown then, and
                    // are invoked inside the launched coroutine with that coroutine's scope as the
                    // argument.
                    TextButton(onClick = { scope.launch { AdminMerchantsTabPenaltyAction(vm, detail, detailState)(this) } }) {
                        AdminMerchantsTabStatusText(detail)(this)
                    }
                    TextButton(onClick = { scope.launch { AdminMerchantsTabDeleteAction(vm, detail, detailState, reloadState)(this) } }) {
                        Text("删除店铺", color = CG.red, fontSize = 12.sp)
                    }
                    // Besides hiding the panel, this restarts the merchant effect and so reloads
                    // the store list.
                    TextButton(onClick = { detailState.value = null }) { Text("关闭", fontSize = 12.sp) }
                }
            }
        }
        val list = stores
        when {
            list == null -> LoadingView()
            list.isEmpty() -> EmptyView("暂无商家")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The lookup takes untyped items, so the key lambda casts back to
                // AdminMerchantItem to read the id.
                items(list.size, key = AdminMerchantsTabKeyLookup({ (it as AdminMerchantItem).id }, list),
                    contentType = AdminMerchantsTabContentTypeLookup(AdminMerchantsTabNullContentType, list)) { i ->
                    val merchant = list[i]
                    Row(Modifier.fillMaxWidth().clickable {
                        // A failed detail fetch is dropped silently: no message appears, and the
                        // current panel stays.
                        scope.launch { runCatching { vm.api.adminMerchantDetail(merchant.id) }.onSuccess { detailState.value = it } }
                    }.padding(vertical = 8.dp)) {
                        Text(merchant.name, color = CG.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // Only "open" shows in green; every other status shows in red.
                        Text(storeStatusCn(merchant.status), color = if (merchant.status == "open") CG.green else CG.red, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun AdminTradeTab(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    val refunds = remember { mutableStateOf<List<AdminRefundItem>>(emptyList()) }
    val withdrawals = remember { mutableStateOf<List<AdminWithdrawItem>>(emptyList()) }
    // The two lists load one after the other in the same effect. A refund failure is silent and
    // gives an empty list; only a withdrawal failure shows a message.
    LaunchedEffect(reload.value) {
        refunds.value = loadCatching { vm.api.adminRefunds() }.getOrDefault(emptyList())
        withdrawals.value = loadCatching { vm.api.adminWithdrawals() }.getOrElse { vm.show(it.message ?: "加载失败"); emptyList() }
    }
    // There is no loading state. Both lists start empty, so the section headers render over empty
    // sections until the first load completes.
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { AdminTradeTabRefundHeader(refunds)(this) }
        // No key is given, so refund rows are tracked by position.
        items(refunds.value.size) { i ->
            val refund = refunds.value[i]
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${refund.orderNo} · ¥${money(refund.amount)} · ${refund.phone}", color = CG.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The action is built from this row's refund and receives the reload counter along
                // with the scope and view model.
                TextButton(onClick = AdminRefundApproveAction(scope, vm, refund, reload)) { Text("同意退款") }
            }
        }
        item { AdminTradeTabWithdrawHeader(withdrawals)(this) }
        // The list is read once into a local, so the key adapter, the content-type adapter and the
        // row content all index into the same snapshot.
        val ws = withdrawals.value
        items(ws.size, key = AdminTradeTabItemKey({ it.id }, ws), contentType = AdminTradeTabItemContentType(AdminTradeTabNullContentType, ws)) { i ->
            AdminTradeTabItemContent(ws, scope, vm, reload, i)
        }
    }
}

@Composable
private fun AdminReviewCentreTab(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    var apps by remember { mutableStateOf<List<AdminApplication>>(emptyList()) }
    var products by remember { mutableStateOf<List<AdminProduct>>(emptyList()) }
    var licenses by remember { mutableStateOf<List<AdminFoodLicense>>(emptyList()) }
    // Three sequential loads. Only the applications call reports errors; products and licenses
    // fall back to empty lists silently. A slow first call also delays the other two.
    LaunchedEffect(reload.value) {
        apps = loadCatching { vm.api.adminApplications() }.getOrElse { vm.show(it.message ?: "加载失败"); emptyList() }
        products = loadCatching { vm.api.adminProducts() }.getOrDefault(emptyList())
        licenses = loadCatching { vm.api.adminFoodLicenses() }.getOrDefault(emptyList())
    }
    // The reject actions fill these; the dialog below sends the reason.
    val rejectReason = remember { mutableStateOf("") }
    // Holds a type and an id for the item being rejected; while it is non-null, the reason dialog
    // at the end of this panel is shown.
    val rejectTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Rebuilt on each composition, so it captures the current apps list and the shared state
    // holders.
    val appContent = AdminReviewItemContent(apps, scope, vm, reload, rejectReason, rejectTarget)
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { SectionTitle("入驻申请（${apps.size}）") }
        // Applications get a constant "app" content type, while products and licenses map every
        // item to null.
        items(apps.size, key = AdminReviewAppKeyAt({ it.id }, apps), contentType = AdminReviewAppContentTypeAt({ "app" }, apps)) { i ->
            appContent(this, i)
        }
        item { SectionTitle("商品审核（${products.size}）") }
        items(products.size, key = AdminReviewProductKeyAt({ (it as AdminProduct).id }, products),
            contentType = AdminReviewContentTypeAt(AdminReviewProductNullContentType, products)) { i ->
            AdminProductReviewItemContent(products, i, scope, vm, reload, rejectReason, rejectTarget)
        }
        item { SectionTitle("食品证照（${licenses.size}）") }
        // Licenses have no key, so their rows are tracked by position.
        items(licenses.size, contentType = AdminReviewContentTypeAt(AdminReviewLicenseNullContentType, licenses)) { i ->
            AdminReviewItem(this, i, licenses, scope, vm, reload, rejectReason, rejectTarget)
        }
    }
    // Type and id are copied out of the pair, so clearing rejectTarget before launching closes the
    // dialog at once without affecting the call.
    rejectTarget.value?.let { (type, id) ->
        AlertDialog(onDismissRequest = { rejectTarget.value = null }, title = { Text("驳回原因") },
            text = { OutlinedTextField(rejectReason.value, { rejectReason.value = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = {
                rejectTarget.value = null
                scope.launch { rejectItem(type, vm, id, rejectReason, reload) }
            }) { Text("确认驳回") } },
            dismissButton = { TextButton(onClick = { rejectTarget.value = null }) { Text("取消") } })
    }
}

@Composable
private fun AdminReviewsTab(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    var status by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    val busyId = remember { mutableStateOf<String?>(null) }
    // An empty string means no preview; any non-empty image reference opens the dialog at the end
    // of this panel.
    val previewImage = remember { mutableStateOf("") }
    var reviews by remember { mutableStateOf<List<ProductReview>?>(null) }
    // Positions match the three status tabs, so tab 1 sends "visible" and tab 2 sends "hidden".
    val statuses = listOf("all", "visible", "hidden")
    // Restarts on status, query or reload. The fetched list, or the empty fallback after a
    // failure, is sorted with AllReviewsComparator before it is stored, so rows appear in that
    // order.
    LaunchedEffect(status, query, reload.value) {
        reviews = loadCatching { vm.api.adminReviews(statuses[status], query) }
            .getOrElse { vm.show(it.message ?: "加载失败"); emptyList() }.sortedWith(AllReviewsComparator())
    }
    Column(Modifier.fillMaxSize()) {
        ConsoleTabs(listOf("全部", "显示中", "已隐藏"), status) { status = it }
        OutlinedTextField(query, { query = it }, label = { Text("搜索评价") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        val list = reviews
        when {
            list == null -> LoadingView()
            list.isEmpty() -> EmptyView("暂无评价")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list.size, key = AdminReviewsTabKeyAt({ (it as ProductReview).id }, list),
                    contentType = AdminReviewsTabContentTypeAt(AdminReviewsTabNullContentType, list)) { i ->
                    val review = list[i]
                    // Only the exact status "hidden" counts as hidden; any other value is treated
                    // as visible.
                    val hidden = review.status == "hidden"
                    Column(Modifier.fillMaxWidth()) {
                        Text("${review.userName} · ${review.productTitle}${if (hidden) " · 已隐藏" else ""}", color = CG.sub, fontSize = 12.sp)
                        Text(review.content, color = CG.text, fontSize = 13.sp)
                        Row {
                            review.images.forEach { img ->
                                CoverImage(img, vm, Modifier.size(48.dp).clickable(onClick = AdminReviewPreviewClick(img, previewImage)))
                            }
                        }
                        Row {
                            TextButton(onClick = AdminReviewToggleClick(review, scope, busyId, vm, hidden, reload)) {
                                AdminReviewToggleLabel(review, hidden, busyId)
                            }
                        }
                    }
                }
            }
        }
    }
    // Both dismissing and the close button reset the image to empty, which hides this dialog.
    if (previewImage.value.isNotEmpty()) {
        AlertDialog(onDismissRequest = { previewImage.value = "" }, confirmButton = {
            TextButton(onClick = { previewImage.value = "" }) { Text("关闭") }
        }, text = { CoverImage(previewImage.value, vm, Modifier.fillMaxWidth().size(240.dp)) })
    }
}
