/*
 * Shows category tabs: categories load once, the first one is chosen when nothing is selected, and
 * every change of selection reloads that category's products. The selection lives in the view
 * model's category property, so it outlives this screen's composition.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quarelix.AppViewModel
import com.quarelix.data.Category
import com.quarelix.data.Product
import com.quarelix.ui.theme.CG

/** 分类 tab（tab 1）：分类标签 + 该分类商品。 */
@Composable
fun CategoryScreen(vm: AppViewModel) {
    var cats by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Property delegation to vm.category: reading or assigning selected reads or writes the view
    // model's value, which keys the product effect below.
    var selected by vm::category
    var list by remember { mutableStateOf<List<Product>?>(null) }
    LaunchedEffect(Unit) {
        // An existing selection is kept. A failed category load sets an empty list so the empty
        // view shows, because the product effect does nothing while selected is null.
        runCatching { vm.api.categories() }.onSuccess { cats = it; if (selected == null) selected = it.firstOrNull()?.id }
            .onFailure { vm.show(it.message ?: "加载失败"); list = emptyList() }
    }
    LaunchedEffect(selected) {
        val categoryId = selected ?: return@LaunchedEffect
        // Reset to null so a category switch shows the loading view. A failed product load shows
        // its message and falls back to an empty list.
        list = null
        list = loadCatching { vm.api.products(categoryId, "") }.onFailure { vm.show(it.message ?: "加载失败") }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip writes its id to selected, which restarts the product effect.
            cats.forEach { c -> TabChipLocal("${c.icon} ${c.name}", c.id == selected) { selected = c.id } }
        }
        val items = list
        when {
            items == null -> LoadingView()
            items.isEmpty() -> EmptyView("该分类暂无商品")
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val content = CategoryTabItemContent(items, vm)
                items(
                    items.size,
                    key = CategoryTabKeyAt({ (it as Product).id }, items),
                    contentType = CategoryTabContentTypeAt(CategoryTabNullContentType, items),
                ) { i -> content(this, i) }
            }
        }
    }
}
