package com.quarelix.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quarelix.AppViewModel
import com.quarelix.data.Order
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch

// Footer item of the orders list: a spinner while the next page loads, otherwise a button that requests it.
internal fun OrdersLoadMoreItem(
    scope: kotlinx.coroutines.CoroutineScope,
    vm: AppViewModel,
    loadingMore: MutableState<Boolean>,
    pageSize: Int,
    orders: MutableState<List<Order>>,
    hasMore: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
        // Spinner while a page is loading; the button is gone, so it cannot be tapped again
        // meanwhile.
        if (loadingMore.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = CG.blue,
                strokeWidth = 2.dp
            )
        } else {
            // The flag is set before launching so the next recomposition swaps in the spinner and
            // a quick second tap cannot start another load. pageSize is the value captured when this
            // item was built.
            TextButton(onClick = {
                loadingMore.value = true
                scope.launch { loadNextPage(vm, pageSize, orders, hasMore, loadingMore) }
            }) { Text("加载更多") }
        }
    }
}
