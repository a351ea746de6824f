package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.Order
import kotlinx.coroutines.CoroutineScope

// Appends the next page of orders; a short page means there are no more.
suspend fun CoroutineScope.loadNextPage(model:AppViewModel,page:Int,orders:MutableState<List<Order>>,hasMore:MutableState<Boolean>,loadingMore:MutableState<Boolean>){
    // page is the requested count and the loaded size is the offset: asking 20 and getting 15 ends
    // paging.
    runCatching{model.api.orders(page,orders.value.size)}.onSuccess{val nextPage=it;orders.value=orders.value+nextPage;hasMore.value=nextPage.size>=page}
    // On failure, orders and hasMore stay unchanged. This flag clears either way.
    loadingMore.value=false
}
