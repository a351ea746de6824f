/*
 * Shows a buyer's orders in three composables: a filterable order list, an order detail screen
 * with pay, cancel, contact and review actions, and a review dialog with image upload. The list
 * fetches one page from `vm.api.orders` each time `reload` or the filter changes, then filters it
 * locally; only the "all" view can page further. The detail screen refetches one order whenever
 * its `reload` counter is incremented, and each successful action increments it so the screen
 * shows the server's new state. The review dialog keeps its form in state holders and passes them
 * to the upload and submit helpers. On success, the dialog's `onDone` closes it and triggers the
 * detail reload.
 */
package com.quarelix.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Order
import com.quarelix.data.OrderItem
import com.quarelix.data.OrderStore
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Maps server status codes to display labels. An unknown code is shown as it is, so a new status
 * still renders as text.
 */
fun statusText(s: String): String = when (s) {
    "pending_payment" -> "待付款"
    "paid" -> "待发货"
    "shipped" -> "配送中"
    "completed" -> "已完成"
    "cancelled" -> "已取消"
    else -> s
}

/**
 * "paid" and "shipped" share blue, and any unknown code also falls back to blue.
 */
fun statusColor(s: String): Color = when (s) {
    "pending_payment" -> CG.orange
    "paid", "shipped" -> CG.blue
    "completed" -> CG.green
    "cancelled" -> CG.sub
    else -> CG.blue
}

/**
 * Turns an ISO-8601 instant into local "yyyy-MM-dd HH:mm" using the device's default time zone.
 */
private fun fmtTime(raw: String): String {
    return try {
        Instant.parse(raw)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    } catch (_: Exception) {
        // If `Instant.parse` throws, the first 19 characters are kept and every "T" becomes a
        // space. A date-time with no zone suffix then still reads as date and time.
        raw.take(19).replace("T", " ")
    }
}

/** 待付款倒计时（分钟/小时） */
private fun countdown(deadline: String): String {
    // Any parse failure, including a blank deadline produced by `orEmpty()` at the call sites,
    // yields an empty string, so nothing is appended to the label.
    return try {
        val d = Duration.between(
            Instant.now(), Instant.parse(deadline)
        )
        // A deadline at or before now shows the timed-out suffix instead of a negative count.
        if (d.isNegative || d.isZero) return "（已超时）"
        // `toMinutes` truncates, so 135 minutes shows as 2 hours 15 minutes, and 59 seconds left
        // shows as 0 minutes.
        val mins = d.toMinutes()
        if (mins >= 60) "（剩余 ${mins / 60} 小时 ${mins % 60} 分钟）" else "（剩余 $mins 分钟）"
    } catch (_: Exception) { "" }
}

/** 订单列表支持 status 过滤：all/pending/paid/done */
@Composable
fun OrdersScreen(vm: AppViewModel, status: String = "all") {
    // The filter starts at the given status and is switched by the chips above the list.
    var status by remember { mutableStateOf(status) }
    // The list is kept as a state holder, not only a delegate, so the load-more item can append
    // pages to the same state.
    val ordersState = remember { mutableStateOf<List<Order>>(emptyList()) }
    var orders by ordersState
    var loading by remember { mutableStateOf(true) }
    val loadingMoreState = remember { mutableStateOf(false) }
    val hasMoreState = remember { mutableStateOf(true) }
    var hasMore by hasMoreState
    var reload by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val PAGE = 20
    // Keyed on both `reload` and `status`, so switching chips refetches the first page even though
    // filtering happens locally. If the request fails, the previous orders stay and only `loading`
    // is cleared.
    LaunchedEffect(reload, status) {
        loading = true
        hasMore = true
        // The request always starts at offset 0 and never sends the filter. A full page (20
        // results) leaves `hasMore` true, while 19 results turns it off.
        runCatching { vm.api.orders(PAGE, 0) }.onSuccess {
            orders = it
            hasMore = it.size >= PAGE
        }
        loading = false
    }
    // 按状态在本地过滤
    val list = when (status) {
        "pending" -> orders.filter { it.status == "pending_payment" }
        "paid" -> orders.filter { it.status == "paid" || it.status == "shipped" }
        "done" -> orders.filter { it.status == "completed" }
        else -> orders
    }
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip key matches a branch of the local filter above. The "paid" chip covers
            // both paid and shipped orders.
            listOf("all" to "全部", "pending" to "待付款", "paid" to "待收货", "done" to "已完成").forEach { (key, label) ->
                val selected = status == key
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) CG.blue else CG.surface)
                        .noRipple { status = key }.padding(horizontal = 10.dp, vertical = 4.dp),
                ) { Text(label, color = if (selected) Color.White else CG.sub, fontSize = 12.sp) }
            }
        }
        // The whole list is replaced by the loading view during every refetch, including one
        // caused by a chip switch.
        if (loading) {
            LoadingView()
        } else if (list.isEmpty()) {
            // An empty result here can also mean the loaded pages simply hold no orders of the
            // chosen status.
            EmptyView("暂时没有订单")
        } else {
            LazyColumn(contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(list) { o ->
                    Column(Modifier.fillMaxWidth().clickable(onClick = OpenOrderDetailAction(vm, o)).padding(horizontal = 2.dp)) {
                        Text("订单 ${o.orderNo}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(statusText(o.status), color = statusColor(o.status), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            // The countdown is computed when the row composes. Nothing here
                            // re-runs it on a timer, so it only changes when the row recomposes.
                            if (o.status == "pending_payment") Text(" ${countdown(o.payDeadline.orEmpty())}", color = CG.sub, fontSize = 10.sp)
                            Spacer(Modifier.weight(1f))
                            Text("¥${money(o.payAmount)}", fontWeight = FontWeight.Bold, color = CG.orange, fontSize = 13.sp)
                        }
                        // Shows the part before "T", which is the date of an ISO timestamp. A
                        // string without "T" is shown whole.
                        Text(o.createdAt.substringBefore("T"), color = CG.sub, fontSize = 11.sp)
                    }
                }
                // 全部订单支持分页加载：the offset is the unfiltered count already loaded.
                if (hasMore && status == "all") item(content = OrdersLoadMoreItem(scope, vm, loadingMoreState, PAGE, ordersState, hasMoreState))
            }
        }
    }
}

/**
 * Loads and shows one order by id, together with its refund state, items and the actions that fit
 * its status.
 */
@Composable
fun OrderDetailScreen(vm: AppViewModel, id: String) {
    var order by remember { mutableStateOf<Order?>(null) }
    var loading by remember { mutableStateOf(true) }
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    var paying by remember { mutableStateOf(false) }
    // When set, this is the item whose review dialog is open; null hides the dialog.
    var reviewItem by remember { mutableStateOf<OrderItem?>(null) }
    val scope = rememberCoroutineScope()
    // Refetches on every `reload` increment. If the first load fails, `order` stays null and the
    // "not found" view appears. A later failure keeps the last loaded order on screen.
    LaunchedEffect(reload) {
        loading = true
        runCatching { order = vm.api.order(id) }
        loading = false
    }
    val o = order
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        if (loading) {
            LoadingView()
        } else if (o != null) {
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // 状态卡
                item {
                    ElevatedCard(Modifier.fillMaxWidth(), colors = CardDefaults.elevatedCardColors(containerColor = statusColor(o.status))) {
                        Column(Modifier.padding(14.dp)) {
                            Text(statusText(o.status), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            // Shows the deadline in local time, followed by the same
                            // remaining-time suffix that the list uses.
                            if (o.status == "pending_payment") Text("请在 ${fmtTime(o.payDeadline.orEmpty())} 前完成支付 ${countdown(o.payDeadline.orEmpty())}", color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
                // 退款/售后状态卡
                if (o.refundStatus.isNotBlank()) item {
                    // Body text for the refund card. Only an approved refund with a positive
                    // amount adds the refunded sum.
                    val refundText = when (o.refundStatus) {
                        "requested" -> "退款申请中"
                        "approved" -> "退款已通过" + (if (o.refundAmount > 0.0) " · 退回 ¥${money(o.refundAmount)}" else "")
                        "rejected" -> "退款被拒绝"
                        "shipped" -> "已寄回商品，等待卖家确认"
                        else -> "售后处理中"
                    }
                    // Green for approved, red for rejected, and orange for requested, shipped-back
                    // or any other value.
                    val refundColor = when (o.refundStatus) {
                        "approved" -> CG.green
                        "rejected" -> Color.Red
                        else -> CG.orange
                    }
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Short heading for the same refund state. An unknown code leaves
                                // nothing after the separator.
                                Text("售后 · " + when (o.refundStatus) { "requested" -> "待处理"; "approved" -> "已通过"; "rejected" -> "已拒绝"; "shipped" -> "已寄回"; else -> "" }, fontWeight = FontWeight.Bold, color = refundColor)
                                Text(refundText, color = CG.sub, fontSize = 12.sp)
                            }
                        }
                    }
                }
                // 联系卖家
                item {
                    Row {
                        // Any failure in opening the conversation is swallowed. On success, the
                        // chat opens titled with the store name, or with a fixed label if that
                        // name is blank.
                        OutlinedButton(onClick = {
                            // Order and OrderStore carry no seller id: the first store's id stands for the
                            // seller, and the order id lets the server find the seller.
                            val store = o.stores.firstOrNull()
                            scope.launch { runCatching { val conversationId = vm.api.openConversation(store?.id.orEmpty(), id); vm.push(Screen.Chat(conversationId, store?.storeName.orEmpty().ifBlank { "联系卖家" })) } }
                        }, modifier = Modifier.fillMaxWidth()) { Text("联系卖家", color = CG.blue) }
                    }
                }
                // 金额卡
                item {
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("实付")
                                Spacer(Modifier.weight(1f))
                                Text("¥" + money(o.payAmount), color = CG.orange, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            }
                        }
                    }
                }
                // 分商户商品
                items(
                    o.stores.size,
                    key = OrderDetailItemKey({ (it as OrderStore).id }, o.stores),
                    contentType = OrderDetailItemContentType(OrderDetailNullContentType, o.stores),
                ) { i ->
                    val s = o.stores[i]
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(s.storeName, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            s.items.forEach {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                                    // Each line shows the item title with its quantity and its
                                    // unit price as returned by the server.
                                    Text(it.title + " ×" + it.qty, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                    Text("¥" + money(it.price), fontSize = 12.sp)
                                    // Review is offered per item not yet reviewed, and only once the
                                    // whole order is completed.
                                    if (o.status == "completed" && !it.reviewed) TextButton(onClick = { reviewItem = it }) { Text("评价", color = CG.blue) }
                                    else if (it.reviewed) Text("  已评价", color = CG.sub, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
                item { ElevatedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
                    Text("订单信息", fontWeight = FontWeight.Bold)
                    Text("订单号: ${o.orderNo}", fontSize = 12.sp)
                    Text("下单时间: ${o.createdAt.substringBefore("T")}", fontSize = 12.sp)
                } } }
            }
            // The bottom bar depends on status: pay and cancel while pending, delegated content
            // while paid or shipped, and nothing otherwise.
            when (o.status) {
                "pending_payment" -> BottomBar {
                    // A successful cancel shows a message and refetches, so the bar follows the
                    // order's new status.
                    Box(Modifier.weight(1f)) {
                        // A failed cancel is silent. Only the payment reports its error.
                        GhostButton("取消订单") { scope.launch { runCatching { vm.api.cancel(id); vm.show("订单已取消"); reload++ } } }
                    }
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1.4f)) {
                        // The label and the enabled flag both follow `paying`, which blocks a
                        // second tap while a payment is in flight.
                        PrimaryButton(if (paying) "支付中…" else "钱包支付 ¥" + money(o.payAmount), !paying) {
                            paying = true
                            scope.launch {
                                runCatching { vm.api.pay(id); vm.show("支付成功"); reload++ }
                                    .onFailure { vm.show(it.message ?: "支付失败") }
                                // This is reset after both success and failure, because
                                // `runCatching` keeps an error from skipping this line.
                                paying = false
                            }
                        }
                    }
                }
                "paid", "shipped" -> BottomBar { OrderDetailBottomBarContent(scope, vm, id, reloadState) }
                else -> {}
            }
        } else {
            EmptyView("订单不存在")
        }
    }
    // Dismissing only clears the selected item. Completing also reloads the order so its items
    // show their new review state.
    reviewItem?.let { item ->
        ReviewDialog(vm, id, item, { reviewItem = null }, {
            reviewItem = null
            reload++
        })
    }
}

/**
 * Collects a 1–5 star rating, up to 500 characters of text, up to three uploaded images and an
 * anonymity flag, then submits them for one item of the order.
 */
@Composable
private fun ReviewDialog(vm: AppViewModel, orderId: String, item: OrderItem, onDismiss: () -> Unit, onDone: () -> Unit) {
    // The rating starts at five stars; tapping the nth star sets it to n.
    val ratingState = remember { mutableStateOf(5) }
    var rating by ratingState
    val contentState = remember { mutableStateOf("") }
    var content by contentState
    val anonymousState = remember { mutableStateOf(false) }
    var anonymous by anonymousState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // 已上传的图片
    val imagesState = remember { mutableStateOf<List<ReviewImageSlot>>(emptyList()) }
    // These are the slots already uploaded; each one supplies the url and preview given to
    // `CoverImage` below.
    var images by imagesState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // `GetContent` returns null when the user backs out of the picker, so nothing happens in that
    // case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // The three-image limit is checked against the list at pick time. The add tile is also
        // hidden at three and disabled while an upload runs.
        if (images.size >= 3) { vm.show("最多添加 3 张图片"); return@rememberLauncherForActivityResult }
        uploading = true
        // Appends to the current list at completion, so removals made during the upload are kept;
        // uploading is reset after success or failure, which re-enables submit and the add tile.
        scope.launch { uploadReviewImage(vm, context, uri, imagesState, uploadingState) }
    }
    // Outside taps and back presses are ignored while `busy`, so the dialog stays open until the
    // submission finishes.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, confirmButton = {
        TextButton(onClick = {
            busy = true
            // onDone runs only on success.
            scope.launch { submitReviewAction(vm, orderId, item, ratingState, contentState, anonymousState, imagesState, onDone, busyState) }
        }, enabled = !busy && !uploading) {
            // Submit stays disabled while an upload is running, so a review cannot be sent without
            // the image that is still on its way.
            ReviewSubmitLabel(busyState, uploadingState)
        }
    }, dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } }, title = { Text("评价") }, text = {
        Column(Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState())) {
            Text(item.title, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Spacer(Modifier.height(10.dp))
            // 星级
            Row(verticalAlignment = Alignment.CenterVertically) {
                (1..5).forEach { n ->
                    Text(if (n <= rating) "★" else "☆",
                        color = if (n <= rating) CG.gold else CG.sub,
                        fontSize = 28.sp, modifier = Modifier
                            .clickable { rating = n }
                            .padding(horizontal = 3.dp, vertical = 2.dp))
                }
                Spacer(Modifier.width(6.dp)); Text("$rating 星", color = CG.sub, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // An edit that would pass 500 characters is rejected whole, not cut to fit, so a long
            // paste leaves the text unchanged.
            OutlinedTextField(value = content, onValueChange = { if (it.length <= 500) content = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("评价内容") }, placeholder = { Text("说说你的体验吧") },
                maxLines = 5, minLines = 3, shape = RoundedCornerShape(10.dp))
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("添加图片（最多 3 张）", color = CG.sub, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // Upload progress is shown both here and on the add tile below.
                if (uploading) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = CG.blue, strokeWidth = 2.dp)
                    Spacer(Modifier.width(5.dp)); Text("上传中…", color = CG.blue, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                images.forEachIndexed { i, slot ->
                    // 右上角角标可删除
                    Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))) {
                        CoverImage(slot.url, vm, Modifier.fillMaxSize(), "🖼️", 20, slot.preview)
                        // The cross removes the slot at its index by building a new list, which
                        // keeps the state change visible to Compose.
                        Box(Modifier.align(Alignment.TopEnd).padding(2.dp).size(18.dp).clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f)).clickable { images = images.filterIndexed { ix, _ -> ix != i } },
                            contentAlignment = Alignment.Center) { Text("×", fontSize = 11.sp, color = Color.White) }
                    }
                }
                // The add tile disappears once three images are present, so at most three
                // thumbnails and no tile are shown.
                if (images.size < 3) {
                    Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(CG.bg).clickable(enabled = !uploading) { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                        if (uploading) CircularProgressIndicator(Modifier.size(18.dp), color = CG.blue, strokeWidth = 2.dp) else Text("＋", fontSize = 24.sp, color = CG.sub)
                    }
                }
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("匿名评价", fontSize = 13.sp); Text("匿名后其他同学看不到你的昵称", fontSize = 10.sp, color = CG.sub) }
                // Sets the anonymity flag that is read through `anonymousState` when the review is
                // submitted.
                Switch(anonymous, { anonymous = it })
            }
        }
    })
}
