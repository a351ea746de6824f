package com.quarelix.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Address
import com.quarelix.data.CartStore
import com.quarelix.data.CheckoutPreview
import com.quarelix.data.MyCoupon
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch

// ============================================================================
// 购物车
// ============================================================================

@Composable
fun CartScreen(vm: AppViewModel) {
    var groups by remember { mutableStateOf<List<CartStore>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refresh by remember { mutableStateOf(0) }
    // Every cart change bumps refresh, which restarts this effect and reloads the whole cart from
    // the server. The list is never patched locally, so a row shows new values only after this
    // reload finishes.
    LaunchedEffect(refresh) {
        loading = true
        // If the request fails, groups keeps its previous value. On the first load that is the
        // empty list, so the empty view is shown.
        runCatching { vm.api.cart() }.onSuccess { groups = it }
        loading = false
        vm.refreshCartCount()
    }
    val allItems = groups.flatMap { it.items }
    val selected = allItems.filter { it.selected }
    // Only selected items count, summed across all stores. For example, 12.5 × 2 plus 3.0 × 1
    // gives 28.0.
    val total = selected.sumOf { it.price * it.qty }
    // Counts units, not lines. Quantities 2 and 1 give 3. At 0 the checkout button is disabled.
    val selCount = selected.sumOf { it.qty }
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        when {
            loading -> LoadingView()
            // Tests the groups, not the items, so a store with no items still renders as a card.
            groups.isEmpty() -> EmptyView("购物车还是空的，去逛逛吧")
            else -> {
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(groups) { store ->
                        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CG.card)) {
                            Column(Modifier.padding(10.dp)) {
                                Text(store.merchantName, fontWeight = FontWeight.SemiBold)
                                DividerLine()
                                store.items.forEachIndexed { i, item ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        val selTint = if (item.selected) CG.blue else CG.line
                                        IconBtn(if (item.selected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, tint = selTint) {
                                            // Sends the opposite of the current state. The icon
                                            // updates only after the reload.
                                            vm.toggleCartSelected(item.id, !item.selected) { refresh++ }
                                        }
                                        Spacer(Modifier.width(6.dp))
                                        ProductImage(Modifier.size(56.dp))
                                        Spacer(Modifier.width(6.dp))
                                        Column(Modifier.weight(1f)) {
                                            Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                            if (item.spec.isNotEmpty()) {
                                                Text("规格： ${item.spec}", color = CG.sub, fontSize = 11.sp)
                                            }
                                            PriceText(item.price)
                                        }
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            IconBtn(Icons.Default.RemoveCircleOutline) {
                                                // At qty 1 this asks for 0. What the row shows
                                                // afterwards comes from the reload that follows the
                                                // callback.
                                                vm.updateCartQty(item.id, item.qty - 1) { refresh++ }
                                            }
                                            Text("${item.qty}", modifier = Modifier.padding(horizontal = 6.dp))
                                            IconBtn(Icons.Default.AddCircleOutline) {
                                                vm.updateCartQty(item.id, item.qty + 1) { refresh++ }
                                            }
                                        }
                                        Spacer(Modifier.width(8.dp))
                                        IconBtn(Icons.Default.Delete, tint = CG.text3) {
                                            vm.deleteCart(item.id) { refresh++ }
                                        }
                                    }
                                    // A divider goes between items only, never after the last one.
                                    if (i < store.items.size - 1) DividerLine()
                                }
                            }
                        }
                    }
                }
                BottomBar {
                    Column {
                        Text("合计", color = CG.sub, fontSize = 10.sp)
                        PriceText(total, large = true)
                    }
                    Spacer(Modifier.weight(1f))
                    Box(Modifier.width(140.dp)) {
                        // No item list is passed along. The checkout screen requests its own
                        // preview without item ids.
                        PrimaryButton("去结算($selCount)", selCount > 0) { vm.push(Screen.Checkout) }
                    }
                }
            }
        }
    }
}

// ============================================================================
// 结算
// ============================================================================

@Composable
fun CheckoutScreen(vm: AppViewModel) {
    var preview by remember { mutableStateOf<CheckoutPreview?>(null) }
    var myCoupons by remember { mutableStateOf<List<MyCoupon>>(emptyList()) }
    var coupon by remember { mutableStateOf<MyCoupon?>(null) }
    var showCoupon by remember { mutableStateOf(false) }
    // Must be one of the keys listed in the delivery options below. The same string is sent to
    // preview and to submitOrder.
    var delivery by remember { mutableStateOf("merchant") }
    var usePoints by remember { mutableStateOf(false) }
    var addr by remember { mutableStateOf<Address?>(null) }
    var addresses by remember { mutableStateOf<List<Address>>(emptyList()) }
    var remark by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var showAddrPicker by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once per entry into the screen. The three requests run one after
    // another, and each can fail without affecting the others. No coupon is chosen yet, so the
    // first preview passes null.
    LaunchedEffect(Unit) {
        runCatching { vm.api.preview(null, delivery, usePoints) }.onSuccess { preview = it }
        // Only coupons whose status is "unused" are offered for selection.
        runCatching { vm.api.myCoupons() }.onSuccess { myCoupons = it.filter { c -> c.status == "unused" } }
        runCatching { vm.api.addresses() }.onSuccess {
            addresses = it
            // Prefers the default address and falls back to the first one. An empty list leaves
            // addr null, which keeps submit disabled.
            addr = it.firstOrNull { a -> a.isDefault } ?: it.firstOrNull()
        }
    }

    // Copied into a local val so the null checks below can smart-cast it, and so the whole
    // composition reads one value.
    val pv = preview
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 收货地址
            item {
                Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.LocationOn, null, tint = CG.blue)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            if (addr == null) {
                                Text("请选择收货地址", color = CG.text3)
                            } else {
                                // addr is checked for null just above. It is a delegated property,
                                // so it cannot be smart-cast, hence the !!.
                                Text("${addr!!.name}  ${addr!!.phone}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                Text("${addr!!.dorm}${addr!!.detail}", fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        Text("切换", color = CG.blue, fontSize = 12.sp, modifier = Modifier.noRipple { showAddrPicker = true })
                    }
                }
            }
            // 商品
            pv?.groups?.forEach { group ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            Text(group.name, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            group.items.forEach { it2 ->
                                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    ProductImage(Modifier.size(50.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp)))
                                    Spacer(Modifier.width(6.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(it2.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                                        if (!it2.spec.isNullOrEmpty()) Text("规格： ${it2.spec}", color = CG.sub, fontSize = 11.sp)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        PriceText(it2.price)
                                        Text("×${it2.qty}", color = CG.text3, fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // 配送方式
            item {
                Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("配送： ", color = CG.sub, fontSize = 12.sp)
                        // Each pair is the value sent to the api and the label shown to the user.
                        listOf("merchant" to "商家配送", "self" to "到店自提", "robot" to "校园跑腿机器人").forEach { (v, n) ->
                            Spacer(Modifier.width(6.dp))
                            val ch = delivery == v
                            Box(
                                Modifier.clip(MaterialTheme.shapes.small)
                                    .background(if (ch) CG.blue else CG.page)
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                                    .noRipple { delivery = v; scope.launch {
                                        runCatching { vm.api.preview(coupon?.id, delivery, usePoints) }.onSuccess { preview = it }
                                    } },
                            ) { Text(n, color = if (ch) Color.White else CG.sub, fontSize = 11.sp) }
                        }
                    }
                }
            }
            // 优惠券
            item {
                Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("优惠券")
                        Spacer(Modifier.weight(1f))
                        Text(
                            coupon?.name ?: "选择优惠券",
                            color = if (coupon != null) CG.red else CG.text3,
                            fontSize = 13.sp,
                            modifier = Modifier.noRipple { showCoupon = true },
                        )
                    }
                }
            }
            // 积分
            item {
                Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("积分抵扣")
                        Spacer(Modifier.weight(1f))
                        Switch(checked = usePoints, onCheckedChange = {
                            usePoints = it
                            scope.launch {
                                // usePoints is updated before launch, so the request carries the
                                // new switch state.
                                runCatching { vm.api.preview(coupon?.id, delivery, usePoints) }.onSuccess { preview = it }
                            }
                        })
                    }
                }
            }
            // 留言
            item {
                Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        OutlinedTextField(
                            value = remark, onValueChange = { remark = it }, placeholder = { Text("订单留言") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
        BottomBar {
            Column {
                Text("合计", color = CG.sub, fontSize = 10.sp)
                // Shows 0.0 until the first preview arrives, or indefinitely if it failed.
                PriceText(pv?.payAmount ?: 0.0, large = true)
            }
            Spacer(Modifier.weight(1f))
            Box(Modifier.width(150.dp)) {
                PrimaryButton(
                    if (busy) "提交中…" else "提交订单",
                    enabled = !busy && addr != null && pv != null,
                ) {
                    busy = true
                    scope.launch {
                        runCatching {
                            // enabled only allows the tap when addr is non-null at composition
                            // time.
                            val r = vm.api.submitOrder(
                                addressId = addr!!.id,
                                remark = remark,
                                couponId = coupon?.id,
                                delivery = delivery,
                                usePoints = usePoints,
                            )
                            if (r.ok) {
                                vm.flash("下单成功")
                                // Order matters here: Screen.Orders goes in first and Screen.Pay
                                // then replaces it, so Pay is the screen left showing.
                                vm.replace(Screen.Orders)
                                vm.replace(Screen.Pay(r.orderId))
                            } else vm.flash(r.msg, false)
                        }.onFailure { vm.flash("提交失败", false) }
                        // Runs after both success and failure, because runCatching swallows the
                        // exception. That re-enables the button either way.
                        busy = false
                    }
                }
            }
        }
    }

    if (showCoupon) {
        AlertDialog(
            onDismissRequest = { showCoupon = false },
            confirmButton = { TextButton(onClick = { showCoupon = false }) { Text("关闭") } },
            title = { Text("选择优惠券") },
            text = {
                Column {
                    myCoupons.forEach { c ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable {
                            // coupon is set before launch, so the preview is requested with c.id.
                            coupon = c
                            showCoupon = false
                            scope.launch {
                                runCatching { vm.api.preview(coupon?.id, delivery, usePoints) }.onSuccess { preview = it }
                            }
                        }, verticalAlignment = Alignment.CenterVertically) {
                            // Compared by id, not by object identity.
                            Icon(if (coupon?.id == c.id) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, null, tint = CG.red)
                            Spacer(Modifier.width(6.dp))
                            Column {
                                Text(c.name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                // For example, faceValue 8.5 becomes "8.5" and minSpend 30.0
                                // becomes "30". Both use the default locale's number format.
                                Text("${if (c.couponType == "percent") "折扣" else "面额"} ¥${"%.1f".format(c.faceValue)} ｜ 满 ¥${"%.0f".format(c.minSpend)} ｜ 剩${c.expireDays}天", color = CG.text3, fontSize = 11.sp)
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable {
                        // Cleared before launch, so the preview is requested with a null coupon
                        // id.
                        coupon = null
                        showCoupon = false
                        scope.launch {
                            runCatching { vm.api.preview(coupon?.id, delivery, usePoints) }.onSuccess { preview = it }
                        }
                    }, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.RadioButtonUnchecked, null, tint = CG.sub)
                        Spacer(Modifier.width(6.dp))
                        Text("不使用优惠券")
                    }
                }
            },
        )
    }

    if (showAddrPicker) {
        AddressDialog(
            onDismiss = { showAddrPicker = false },
            onSave = { a ->
                showAddrPicker = false
                scope.launch {
                    // A failed save is ignored and the list is reloaded anyway. The selection is
                    // reset to the default or first address, not necessarily the one just entered.
                    runCatching { vm.api.addAddress(a) }
                    runCatching { vm.api.addresses() }.onSuccess {
                        addresses = it
                        addr = it.firstOrNull { x -> x.isDefault } ?: it.firstOrNull()
                    }
                }
            },
            existing = addresses,
            onPick = { a ->
                addr = a
                showAddrPicker = false
            },
        )
    }
}

@Composable
fun AddressDialog(
    onDismiss: () -> Unit,
    onSave: (Address) -> Unit,
    existing: List<Address> = emptyList(),
    onPick: (Address) -> Unit = {},
) {
    // The fields start empty each time the dialog enters composition. They are not prefilled from
    // existing addresses.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var dorm by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(Address("", name, phone, dorm, detail, true)) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择/添加地址") },
        text = {
            Column {
                // Tapping an existing address only picks it for this order. Nothing is saved.
                existing.forEach { a ->
                    Row(Modifier.fillMaxWidth().clickable { onPick(a) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${a.name} ${a.dorm}", fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        Text("选择", color = CG.blue, fontSize = 12.sp)
                    }
                }
                if (existing.isNotEmpty()) DividerLine()
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("收货人") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(6.dp))
                // Non-digit characters are dropped as they are typed or pasted, so "138-0000"
                // becomes "1380000". The length is not limited.
                OutlinedTextField(value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() } }, label = { Text("手机号") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(value = dorm, onValueChange = { dorm = it }, label = { Text("宿舍楼 / 食堂响号 / 综合服务点 ID") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(value = detail, onValueChange = { detail = it }, label = { Text("房间号") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        },
    )
}
