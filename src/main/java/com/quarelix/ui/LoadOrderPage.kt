package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.Order

// Appends the next page of orders; a short page means there are no more.
suspend fun loadNextPage(model:AppViewModel,pageSize:Int,orders:MutableState<List<Order>>,hasMore:MutableState<Boolean>,loadingMore:MutableState<Boolean>){
    // pageSize is the requested count and the loaded size is the offset: asking 20 and getting 15 ends
    // paging.
    runCatching{model.api.orders(pageSize,orders.value.size)}.onSuccess{nextPage->orders.value=orders.value+nextPage;hasMore.value=nextPage.size>=pageSize}
    // On failure, orders and hasMore stay unchanged. This flag clears either way.
    loadingMore.value=false
}
