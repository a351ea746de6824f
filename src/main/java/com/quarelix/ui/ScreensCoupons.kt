/*
 * Shows a coupon screen with two tabs: one lists coupons the user can claim, the other lists the
 * user's own coupons. CouponsScreen holds both lists, the active tab, a loading flag and a reload
 * counter in composition state. A LaunchedEffect keyed on the counter fetches both lists through
 * vm.api. Claiming a coupon increments the counter, so both lists are fetched again and the second
 * tab's unused count updates. CouponCard draws every row in both tabs.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.data.Coupon
import com.quarelix.data.MyCoupon
import com.quarelix.ui.theme.CG

import kotlinx.coroutines.launch

/**
 * Discount coupons show their value times ten, truncated to an integer and followed by 折, so a
 * value of 0.8 renders as 8折; every other type shows money of the value with a ¥ prefix.
 */
private fun couponFace(coupon: Coupon) = if (coupon.couponType == "discount") "${(coupon.value * 10).toInt()}折" else "¥${money(coupon.value)}"
/**
 * Same face text as couponFace, for MyCoupon.
 */
private fun myFace(coupon: MyCoupon) = if (coupon.couponType == "discount") "${(coupon.value * 10).toInt()}折" else "¥${money(coupon.value)}"

@Composable
fun CouponsScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Only its changes matter: each increment restarts the LaunchedEffect below.
    var reload by remember { mutableStateOf(0) }
    var tab by remember { mutableStateOf(0) } // 0 领券中心 / 1 我的券
    // Starts true so the first frame shows LoadingView rather than empty lists.
    var loading by remember { mutableStateOf(true) }
    var center by remember { mutableStateOf<List<Coupon>>(emptyList()) }
    var mine by remember { mutableStateOf<List<MyCoupon>>(emptyList()) }

    // Reruns whenever reload changes. Each fetch has its own loadCatching, so a failed call keeps
    // that list's previous value and shows its message, and loading is cleared even when both calls fail.
    LaunchedEffect(reload) {
        loading = true
        loadCatching { center = vm.api.coupons() }.onFailure { vm.show(it.message ?: "加载失败") }
        loadCatching { mine = vm.api.myCoupons() }.onFailure { vm.show(it.message ?: "加载失败") }
        loading = false
    }

    Column(Modifier.fillMaxSize().background(CG.bg)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TabChipLocal("领券中心", tab == 0) { tab = 0 }
            // Counts only coupons whose status is unused, so used and expired ones are left out of
            // the label.
            TabChipLocal("我的券 ${mine.count { it.status == "unused" }}", tab == 1) { tab = 1 }
        }
        // Loading is checked before the tab, so during any refetch, including the one after a
        // claim, either tab shows LoadingView.
        if (loading) {
            LoadingView()
        } else if (tab == 0) {
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // When center is empty, items adds nothing, so this message is the only row.
                if (center.isEmpty()) item { EmptyView("暂无可领取优惠券") }
                items(center.size, key = CouponCenterKeyFunction({ (it as Coupon).id }, center),
                    contentType = CouponCenterContentTypeFunction(CouponCenterNullContentType, center)) { i ->
                    val coupon = center[i]
                    // The card is clickable only when soldOut is false and remaining is above
                    // zero; the status label depends on soldOut alone.
                    CouponCard(couponFace(coupon), coupon.title, "满 ${money(coupon.minSpend)} 可用 · ${if (coupon.ownerType == "store") coupon.storeName else "全平台"}", if (coupon.soldOut) "已领完" else "领取", enabled = !coupon.soldOut && coupon.remaining > 0) {
                        // Runs in the composition's scope; on success reload++ refetches both
                        // lists, and on failure the lists stay as they are.
                        scope.launch { runCatching { vm.api.claimCoupon(coupon.id) }.onSuccess { reload++; vm.show("领取成功") }.onFailure { vm.show(it.message ?: "领取失败") } }
                    }
                }
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (mine.isEmpty()) item { EmptyView("还没有优惠券，去领券中心看看吧") }
                items(mine.size, key = MyCouponKeyFunction({ (it as MyCoupon).id }, mine),
                    contentType = MyCouponContentTypeFunction(MyCouponNullContentType, mine)) { i ->
                    val coupon = mine[i]
                    // Any status other than used or expired gets the spend condition and the store
                    // or platform scope.
                    val sub = when (coupon.status) { "used" -> "已使用"; "expired" -> "已过期"; else -> "满 ${money(coupon.minSpend)} 可用 · ${if (coupon.ownerType == "store") coupon.storeName else "全平台"}" }
                    // enabled is false, so the empty onClick never runs; selected greys out every
                    // coupon whose status is not unused.
                    CouponCard(myFace(coupon), coupon.title, sub, when (coupon.status) { "used" -> "已用"; "expired" -> "过期"; else -> "去使用" }, enabled = false, selected = coupon.status != "unused") {}
                }
            }
        }
    }
}

/**
 * A selected chip is blue with white text; an unselected one uses the surface colour and CG.text.
 */
@Composable
internal fun TabChipLocal(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(16.dp))
        .background(if (selected) CG.blue else CG.surface)
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp)) {
        Text(text, color = if (selected) Color.White else CG.text, fontSize = 12.sp)
    }
}

/**
 * selected greys the face block and title; enabled controls both the click and the status text
 * colour.
 */
@Composable
private fun CouponCard(face: String, title: String, desc: String, status: String, enabled: Boolean, selected: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface)
            .clickable(enabled = enabled, onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.width(74.dp).clip(RoundedCornerShape(10.dp)).background(if (selected) CG.bg else CG.blueSoft).padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(face, color = if (selected) CG.sub else CG.blue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("优惠券", color = CG.sub, fontSize = 9.sp)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the space left after the face block and spacer, which
        // keeps the status text at the right end.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (selected) CG.sub else CG.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text(desc, color = CG.sub, fontSize = 11.sp)
        }
        Text(status, color = if (enabled) CG.blue else CG.sub, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
