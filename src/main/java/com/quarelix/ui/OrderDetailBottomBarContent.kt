package com.quarelix.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quarelix.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom bar of the order detail screen: refund request and receipt confirmation.
@Composable
internal fun RowScope.OrderDetailBottomBarContent(scope:CoroutineScope,model:AppViewModel,id:String,reload:MutableState<Int>){
    // Weights 0.8 and 1 split the width left after the 10dp spacer, so refund gets 0.8/1.8, about
    // 44%.
    // The refund reason is always this fixed text. Each action refetches via reload only after its
    // call returns without throwing.
    Box(Modifier.weight(0.8f), Alignment.TopStart){GhostButton("申请退款"){scope.launch{runCatching{model.api.applyRefund(id,"不再购买");model.show("已申请退款");reload.value++}}}}
    Spacer(Modifier.width(10.dp))
    // Both actions launch in the caller's scope and receive the same reload state.
    Box(Modifier.weight(1f), Alignment.TopStart){PrimaryButton("确认收货"){scope.launch{runCatching{model.api.confirm(id);model.show("已确认收货");reload.value++}}}}
}
