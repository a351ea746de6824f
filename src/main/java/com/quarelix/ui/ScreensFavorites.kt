/*
 * Loads the user's favorite products from vm.api into local Compose state and shows them as a
 * header plus one card each. Loading runs when the screen enters and again whenever the reload key
 * changes. Removing an item calls removeFavorite, shows a toast and filters the item out of
 * the local list, with no refetch. FavoriteCard only lays out one product and hands its two taps
 * back to the screen through callbacks.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Product
import com.quarelix.ui.theme.CG

import kotlinx.coroutines.launch

// ================================================================
// 收藏
@Composable
fun FavoritesScreen(vm: AppViewModel) {
    // Kept across recompositions. Removal replaces it with a filtered copy, so the list updates
    // without a new request.
    var items by remember { mutableStateOf<List<Product>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the LaunchedEffect key. A new value cancels any running load and starts a fresh
    // one.
    var reload by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // loading is set back to false after both success and failure, because the catch swallows the
    // exception instead of ending the effect.
    LaunchedEffect(reload) {
        loading = true
        error = null 
        try { 
            items = vm.api.getFavorites()
        } catch (e: Throwable) { 
            // A throwable with a null message leaves error null, so the empty state below shows
            // the "no favorites" text rather than the failure text.
            error = e.message 
        }
        loading = false
    }

    Column(Modifier.fillMaxSize().background(CG.bg)) {
        when {
            loading -> LoadingView()
            // Loading takes priority, then an empty list. A failed reload after an earlier success
            // leaves the old items in place, so the list still shows and the error text is never
            // displayed.
            items.isEmpty() -> EmptyView(if (error == null) "还没有收藏，去逛逛喜欢的商品吧" else "加载失败：$error")
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 头部：记录数
                item {
                    Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 4.dp)) {
                        Text("我的收藏", color = CG.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        Text("共 ${items.size} 件", color = CG.sub, fontSize = 11.sp)
                    }
                }
                // 商品卡片：封面 + 商品信息 + 价格趋势提示条 + 操作(取消收藏)
                items(items.size, key = FavoriteKeyAt({ (it as Product).id }, items),
                    contentType = FavoriteContentTypeAt(FavoriteNullContentType, items)) { i ->
                    val p = items[i]
                    FavoriteCard(
                        p = p,
                        onClick = { vm.push(Screen.ProductDetail(p.id)) },
                        onRemove = {
                            scope.launch {
                                // A failed removal shows its message and keeps the card.
                                loadCatching { vm.api.removeFavorite(p.id) }
                                    .onFailure { vm.show(it.message ?: "操作失败"); return@launch }
                                vm.show("已取消收藏")
                                // Drops every entry with this id from whatever list is current
                                // when the coroutine reaches this line.
                                items = items.filter { it.id != p.id }
                            }
                        },
                    )
                }
            }
        }
    }
}

// 收藏卡片：封面 + 商品信息 + 价格趋势提示条 + 操作(取消收藏)
@Composable
private fun FavoriteCard(p: Product, onClick: () -> Unit, onRemove: () -> Unit) {
    // The whole row opens the product. The remove box below has its own clickable, and taps on it
    // go to that inner handler.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 封面图
        CoverBox(p.cover, 84.dp, coverThumb = p.coverThumb, thumbInline = p.thumbInline)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the 84dp cover and 12dp gap, so long
        // titles ellipsize instead of pushing the layout.
        Column(Modifier.weight(1f)) {
            Text(p.title, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(p.subtitle, color = CG.sub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            PriceText(p.price, p.originPrice)
            // 较收藏时降的金额（>0 时显示）
            if (p.priceDrop > 0) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.clip(RoundedCornerShape(6.dp)).background(CG.green.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text("较收藏时降 ¥${money(p.priceDrop)}", color = CG.green, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("⭐ ${p.rating} · 已售 ${p.sales}", color = CG.sub, fontSize = 10.sp)
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(CG.surfaceSoft).clickable(onClick = onRemove).padding(horizontal = 10.dp, vertical = 4.dp),
                ) { Text("取消收藏", color = CG.red, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
            }
        }
    }
}
