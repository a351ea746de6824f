/*
 * Shows one store's header card and its products in a lazy list, loading both with a single
 * vm.api.store call keyed on id. A DisposableEffect keyed on the same id starts an analytics view
 * through vm.analyticsStart and hands the event id holder and entry time to
 * StorePageAnalyticsEffect, whose result runs when the screen leaves or id changes. Until data
 * arrives the screen returns early with a loading or empty view.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.Product
import com.quarelix.data.Store
import com.quarelix.ui.theme.CG
import com.quarelix.ui.theme.GlassCard

/** 店铺页：店铺信息 + 在售商品；浏览与停留时长上报。 */
@Composable
fun StoreScreen(vm: AppViewModel, id: String) {
    var data by remember { mutableStateOf<Pair<Store, List<Product>>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Kept as a MutableState rather than a delegated var so the dispose logic reads the id
    // delivered later by the callback, not the empty value present when the effect started.
    val viewEventId = remember { mutableStateOf("") }
    DisposableEffect(id) {
        val enteredAt = System.currentTimeMillis()
        vm.analyticsStart("store", id) { viewEventId.value = it ?: "" }
        // As the effect's last expression this must be a DisposableEffectResult; it is what runs
        // on dispose.
        StorePageAnalyticsEffect(vm, viewEventId, enteredAt)
    }
    LaunchedEffect(id) {
        runCatching { vm.api.store(id) }.onSuccess { data = it }.onFailure { failed = true; vm.show(it.message ?: "加载失败") }
    }
    val loaded = data
    // Null data with failed set means the load threw; null without it means the request is still
    // pending.
    if (loaded == null) { if (failed) EmptyView("店铺不存在") else LoadingView(); return }
    val (store, items) = loaded
    LazyColumn(Modifier.fillMaxSize().background(CG.bg), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            GlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    CoverBox(store.logo, 56.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(store.name, color = CG.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(store.description, color = CG.sub, fontSize = 12.sp)
                        Text("⭐ ${store.rating} · 已售 ${store.sales} · 配送费 ¥${money(store.deliveryFee)}", color = CG.sub, fontSize = 11.sp)
                    }
                }
            }
        }
        if (items.isEmpty()) item { EmptyView("店铺暂无在售商品") }
        val content = StorePageItemContent(items, vm)
        // Keys come from Product.id through a cast because the adapter takes Any; Compose rejects
        // duplicate keys, so ids must be unique within the list. Every row shares the null content
        // type.
        items(items.size, key = StoreProductKeyAtIndex({ (it as Product).id }, items),
            contentType = StoreProductContentTypeAtIndex(StoreProductNullContentType, items)) { i -> with(content) { invoke(i) } }
    }
}
