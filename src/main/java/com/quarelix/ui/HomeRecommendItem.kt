/*
 * Lazy-list item that shows a horizontally scrolling row of recommended products, 16 dp padding at
 * the ends and 10 dp between cards, where each ProductCard pushes its product's detail screen when
 * tapped.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.HomeData

internal class HomeRecommendItem(private val data: HomeData, private val vm: AppViewModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // take(6) keeps only the first six; a shorter list gives a shorter row and an empty
            // one gives an empty row.
            items(data.recommend.take(6)) { product ->
                ProductCard(product) { vm.push(Screen.ProductDetail(product.id)) }
            }
        }
    }
}
