/*
 * Composable screens for the shopping cart, checkout and address entry. CartScreen fetches the
 * cart's store groups whenever a refresh counter changes, totals the selected items, and hands its
 * states to CartListContent; buildCartList emits a header per store and one row per item, and
 * every row action receives that counter. CheckoutScreen loads a preview, the unused coupons and
 * the addresses once, then calls loadCheckoutPreview again whenever the delivery mode or the
 * points switch changes. Submitting runs placeOrder with the chosen address, remark, coupon,
 * delivery and points states. AddressDialog lists existing addresses to pick from and collects the
 * fields of a new one.
 */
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Address
import com.quarelix.data.CartItem
import com.quarelix.data.CartStore
import com.quarelix.data.CheckoutPreview
import com.quarelix.data.MyCoupon
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ============================================================================
// 购物车
// ============================================================================

@Composable
fun CartScreen(vm: AppViewModel) {
    // Kept as a state object, not only as a delegate, because it is passed to CartListContent as
    // cartState; `groups` reads and writes that same state.
    val groupsState = remember { mutableStateOf<List<CartStore>>(emptyList()) }
    var groups by groupsState
    // Starts true so the first frame shows LoadingView rather than the empty message before the
    // first fetch has returned.
    var loading by remember { mutableStateOf(true) }
    // A counter whose value keys the LaunchedEffect below, so any new value refetches the cart. It
    // is passed to the list as reloadState, which every row action receives.
    val refresh = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // CartListContent also carries the states of a cart with a checkout preview, an address picker
    // and edit/remove dialogs. This cart has none of them, so they stay at their empty values.
    val dialog = remember { mutableStateOf(false) }
    val addr = remember { mutableStateOf<Address?>(null) }
    val selectedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val editing = remember { mutableStateOf<CartItem?>(null) }
    val removing = remember { mutableStateOf<CartItem?>(null) }
    val selectedCount = remember { mutableStateOf(0) }
    // On a failed fetch runCatching leaves `groups` unchanged, so the previous cart stays on
    // screen. Either way loading is cleared and the cart count is refreshed.
    LaunchedEffect(refresh.value) {
        loading = true
        runCatching { vm.api.cart() }.onSuccess { groups = it }
        loading = false
        vm.refreshCartCount()
    }
    // Totals come only from items whose selected flag is set, across all stores. Example: selected
    // items at 12.5 × 2 and 3.0 × 1 give total 28.0 and selCount 3, and an unselected item adds to
    // neither.
    val allItems = groups.flatMap { it.items }
    val selected = allItems.filter { it.selected }
    val total = selected.sumOf { it.price * it.qty }
    val selCount = selected.sumOf { it.qty }
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        when {
            loading -> LoadingView()
            // Tests the groups, not the items, so a store with no items still renders its name.
            groups.isEmpty() -> EmptyView("购物车还是空的，去逛逛吧")
            else -> {
                // weight(1f) lets the list take all the height left above the bottom bar.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = CartListContent(null, dialog, addr, scope, vm, refresh, groupsState, selectedIds, editing, removing, selectedCount),
                )
                BottomBar {
                    Column {
                        Text("合计", color = CG.sub, fontSize = 10.sp)
                        PriceText(total, big = true)
                    }
                    Spacer(Modifier.weight(1f))
                    Box(Modifier.width(140.dp)) {
                        // selCount counts units, not lines, so two of one item shows 2. The button
                        // is enabled only when at least one unit is selected. It passes no
                        // selection to Checkout, which gets its goods from its own preview.
                        PrimaryButton("去结算($selCount)", selCount > 0) { vm.push(Screen.Checkout) }
                    }
                }
            }
        }
    }
}

/**
 * The cart's list, one header per store followed by that store's items. It reads cartState,
 * reloadState and vm only; the other parameters are the states CartListContent carries along.
 */
internal fun buildCartList(
    preview: CheckoutPreview?,
    dialogState: MutableState<Boolean>,
    addrState: MutableState<Address?>,
    scope: CoroutineScope,
    vm: AppViewModel,
    reloadState: MutableState<Int>,
    cartState: MutableState<List<CartStore>>,
    selectState: MutableState<Set<Int>>,
    editState: MutableState<CartItem?>,
    removeState: MutableState<CartItem?>,
    totalState: MutableState<Int>,
    listScope: LazyListScope,
) = with(listScope) {
    // Each store adds one header item and then store.items.size item rows, in the order of
    // cartState.value.
    cartState.value.forEach { store ->
        item { Text(store.name, fontWeight = FontWeight.SemiBold) }
        // Keys come from cartId. LazyColumn requires keys to be unique across the whole list, not
        // per store, so a cartId repeated in two stores would break the list.
        items(
            store.items.size,
            key = CartItemKeyLookup({ it.cartId }, store.items),
            contentType = CartItemTypeLookup(CartItemNullContentType, store.items),
        ) { i ->
            val item = store.items[i]
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CG.card)) {
                Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The blue tint and the CheckCircle icon both follow item.selected, so they
                    // always agree.
                    val selTint = if (item.selected) CG.blue else CG.line
                    Box(Modifier.semantics { contentDescription = "选择" }) {
                        IconBtn(if (item.selected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, tint = selTint) {
                            // Sends the flipped flag: a selected item sends false and an
                            // unselected one sends true.
                            CartItemSelectAction(vm, item, reloadState)(!item.selected)
                        }
                    }
                    Spacer(Modifier.width(6.dp))
                    ProductImage(Modifier.size(56.dp), item.cover)
                    Spacer(Modifier.width(6.dp))
                    Column(Modifier.weight(1f)) {
                        Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        // The spec line is shown only when skuName is not empty, so items without
                        // a spec show just the title and price.
                        if (item.skuName.isNotEmpty()) {
                            Text("规格： ${item.skuName}", color = CG.sub, fontSize = 11.sp)
                        }
                        PriceText(item.price)
                    }
                    // Built once per row and shared by both buttons. They pass item.qty − 1 and
                    // item.qty + 1. No bound is checked in this row, so at qty 1 the minus button
                    // passes 0.
                    val quantity = CartQuantityAction(vm, item, reloadState)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.semantics { contentDescription = "减少" }) {
                            IconBtn(Icons.Default.RemoveCircleOutline) {
                                quantity(item.qty - 1)
                            }
                        }
                        Text("${item.qty}", modifier = Modifier.padding(horizontal = 6.dp))
                        Box(Modifier.semantics { contentDescription = "增加" }) {
                            IconBtn(Icons.Default.AddCircleOutline) {
                                quantity(item.qty + 1)
                            }
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.semantics { contentDescription = "删除" }) {
                        // Passed directly as onClick, unlike the select and quantity actions,
                        // which need an argument and are wrapped in lambdas.
                        IconBtn(Icons.Default.Delete, tint = CG.text3, onClick = CartRemoveAction(vm, item, reloadState))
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
    val previewState = remember { mutableStateOf<CheckoutPreview?>(null) }
    val myCoupons = remember { mutableStateOf<List<MyCoupon>>(emptyList()) }
    val coupon = remember { mutableStateOf<MyCoupon?>(null) }
    val showCoupon = remember { mutableStateOf(false) }
    // Must be one of the keys listed in the delivery options below, the keys the merchant's
    // delivery settings save. The same string is sent to preview and to createOrder.
    val deliveryState = remember { mutableStateOf("merchant") }
    // Delegate used for reading and for the tap handlers; deliveryState itself goes to
    // loadCheckoutPreview, the coupon picker and placeOrder.
    var delivery by deliveryState
    // Kept as a state object because the preview reload reads usePoints.value and placeOrder and
    // the coupon picker receive the state itself.
    val usePoints = remember { mutableStateOf(false) }
    val addr = remember { mutableStateOf<Address?>(null) }
    val addresses = remember { mutableStateOf<List<Address>>(emptyList()) }
    val remarkState = remember { mutableStateOf("") }
    // Delegate backs the text field, while remarkState goes to placeOrder so that it reads the
    // remark current at submit time.
    var remark by remarkState
    // Set true on submit, which disables the button and changes its label to 提交中…; placeOrder
    // receives this state.
    val busy = remember { mutableStateOf(false) }
    val showAddrPicker = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once, when the screen enters composition. Coupons are kept only when their status is
    // "unused". The address defaults to the first marked isDefault, else the first in the list. An
    // empty list leaves it null, which keeps submit disabled. A failed coupon or address fetch
    // leaves that value at its initial empty state.
    LaunchedEffect(Unit) {
        loadCheckoutPreview(vm, usePoints.value, coupon, deliveryState, previewState)
        runCatching { vm.api.myCoupons() }.onSuccess { myCoupons.value = it.filter { c -> c.status == "unused" } }
        runCatching { vm.api.addresses() }.onSuccess {
            addresses.value = it
            addr.value = it.firstOrNull { a -> a.isDefault } ?: it.firstOrNull()
        }
    }

    // Read once per recomposition. It stays null until the first preview arrives, so no store
    // cards appear, the total shows 0.0 and submit stays disabled.
    val preview = previewState.value
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 收货地址
            // Called from a lambda: the Compose compiler gives a class implementing a composable
            // function type no generic invoke, so it cannot be handed to item() itself.
            item { CheckoutAddressItem(showAddrPicker, addr)(this) }
            // 商品
            preview?.groups?.forEach { group ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            Text(group.storeName, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Shows the group's item count and its delivery fee formatted by
                                // money(). The goods amount on the right is a separate figure from
                                // the fee.
                                Text("共 ${group.count} 件 ｜ 配送费 ¥${money(group.deliveryFee)}", color = CG.sub, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                PriceText(group.goodsAmount)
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
                        // Each pair is a delivery key and its label. A tap sets the key first,
                        // then reloads the preview in a new coroutine, so the reload sees the new
                        // key through deliveryState.
                        listOf("merchant" to "商家配送", "pickup" to "到店自提", "express" to "快递").forEach { (value, label) ->
                            Spacer(Modifier.width(6.dp))
                            // A plain string comparison, so only the option whose key equals the
                            // current value is highlighted.
                            val chosen = delivery == value
                            Box(
                                Modifier.clip(MaterialTheme.shapes.small)
                                    .background(if (chosen) CG.blue else CG.page)
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                                    .noRipple { delivery = value; scope.launch {
                                        loadCheckoutPreview(vm, usePoints.value, coupon, deliveryState, previewState)
                                    } },
                            ) { Text(label, color = if (chosen) Color.White else CG.sub, fontSize = 11.sp) }
                        }
                    }
                }
            }
            // 优惠券
            item { CouponEntry(showCoupon, coupon, previewState) }
            // 积分
            item {
                Card(colors = CardDefaults.cardColors(containerColor = CG.card), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("积分抵扣")
                        Spacer(Modifier.weight(1f))
                        // The new checked value is passed to the reload directly. It equals
                        // usePoints.value at that point because the assignment comes first.
                        Switch(checked = usePoints.value, onCheckedChange = {
                            usePoints.value = it
                            scope.launch { loadCheckoutPreview(vm, it, coupon, deliveryState, previewState) }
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
                // Shows the server's payAmount from the preview, not a sum computed here; 0.0
                // until a preview exists.
                PriceText(preview?.payAmount ?: 0.0, big = true)
            }
            Spacer(Modifier.weight(1f))
            Box(Modifier.width(150.dp)) {
                PrimaryButton(
                    if (busy.value) "提交中…" else "提交订单",
                    enabled = !busy.value && addr.value != null && preview != null,
                ) {
                    busy.value = true
                    // Creates the order, then replaces this screen with the order's detail.
                    scope.launch { placeOrder(vm, addr, remarkState, coupon, deliveryState, usePoints, busy) }
                }
            }
        }
    }

    // The confirm button only closes the dialog. Choosing a coupon happens inside
    // CouponPickerContent, which gets the states it needs to reload the preview.
    if (showCoupon.value) {
        AlertDialog(
            onDismissRequest = { showCoupon.value = false },
            confirmButton = { TextButton(onClick = { showCoupon.value = false }) { Text("关闭") } },
            title = { Text("选择优惠券") },
            text = { CouponPickerContent(scope, vm, coupon, showCoupon, deliveryState, usePoints, previewState, myCoupons) },
        )
    }

    // Saving closes the dialog before the save coroutine runs. Picking sets the checkout address
    // directly, with no request.
    if (showAddrPicker.value) {
        AddressDialog(
            onDismiss = { showAddrPicker.value = false },
            onSave = { address ->
                showAddrPicker.value = false
                // Saves the address, reloads the list and selects the one just saved.
                scope.launch { AddAddressRefresh(vm, address, addresses, addr).run() }
            },
            existing = addresses.value,
            onPick = { address ->
                addr.value = address
                showAddrPicker.value = false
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
    // The four fields start empty each time the dialog is shown, because their state is dropped
    // when the call site stops composing the dialog.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var dorm by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    // Save passes the fields as typed, with no checks, so empty fields still reach onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(Address("", name, phone, dorm, detail, true)) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择/添加地址") },
        text = {
            Column {
                // Every existing address gets a clickable row showing its name and dorm. Tapping
                // it calls onPick with that address.
                existing.forEach { address ->
                    Row(Modifier.fillMaxWidth().clickable { onPick(address) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${address.name} ${address.dorm}", fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        Text("选择", color = CG.blue, fontSize = 12.sp)
                    }
                }
                // The divider appears only when there are addresses above it.
                if (existing.isNotEmpty()) DividerLine()
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("收货人") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(6.dp))
                // Only digits are kept: typing "138-0000 1234" stores "13800001234". The length is
                // not limited here.
                OutlinedTextField(value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() } }, label = { Text("手机号") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(value = dorm, onValueChange = { dorm = it }, label = { Text("宿舍楼 / 食堂响号 / 综合服务点 ID") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(value = detail, onValueChange = { detail = it }, label = { Text("房间号") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        },
    )
}
