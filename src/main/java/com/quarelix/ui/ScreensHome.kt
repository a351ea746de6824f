package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.quarelix.data.Category
import com.quarelix.data.HomeCache
import com.quarelix.data.HomeData
import com.quarelix.data.HomeProductComparator
import com.quarelix.data.Store
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 首页（tab 0）：搜索入口、分类与店铺、为你推荐、限时秒杀。离线时用上次缓存。 */
@Composable
fun HomeScreen(vm: AppViewModel) {
    var data by remember { mutableStateOf<HomeData?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        try {
            data = vm.api.home().also { withContext(Dispatchers.IO) { HomeCache.save(it) } }
        } catch (e: Exception) {
            data = withContext(Dispatchers.IO) { HomeCache.load() }
            failed = data == null
            if (failed) vm.show(e.message ?: "加载失败")
        }
    }
    val home = data
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(20.dp)).background(CG.surface)
                .clickable { vm.push(Screen.Search) }.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🔍  搜索商品", color = CG.sub, fontSize = 13.sp)
        }
        when {
            home != null -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                item { HomeBentoItem(home, vm)(this) }
                item { SectionHeader("为你推荐") }
                item { HomeRecommendItem(home, vm)(this) }
                item { SectionHeaderItem(vm)(this) }
                items(home.flash.sortedWith(HomeProductComparator()), contentType = HomeFlashNullContentType) { p ->
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) { RowItemCard(p, HomeProductDetailClick(vm, p)) }
                }
            }
            failed -> EmptyView("加载失败，请检查网络")
            else -> LoadingView()
        }
    }
}

/** 首页顶部 bento：分类宫格（点按去分类 tab）+ 店铺卡（点按进店）。 */
@Composable
internal fun HomeBento(data: HomeData, vm: AppViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        data.categories.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { c -> CategoryTile(c, Modifier.weight(1f)) { vm.category = c.id; vm.goTab(1) } }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        if (data.stores.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                data.stores.forEach { s -> StoreTile(s) { vm.push(Screen.Store(s.id)) } }
            }
        }
    }
}

@Composable
private fun CategoryTile(category: Category, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(CG.surface).clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(category.icon, fontSize = 22.sp)
        Text(category.name, color = CG.text, fontSize = 12.sp)
    }
}

@Composable
private fun StoreTile(store: Store, onClick: () -> Unit) {
    Row(
        Modifier.width(200.dp).clip(RoundedCornerShape(14.dp)).background(CG.blueSoft).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverBox(store.logo, 40.dp, corner = 10.dp, accent = Color.White)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(store.name, color = CG.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(store.description, color = CG.sub, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
