/*
 * Shows a coupon picker: a fixed "no coupon" row, then one row per entry in myCoupons. A click
 * first updates the shared coupon and showCoupon state, so the picker closes at once. It then
 * launches clearCoupon or applyCoupon in the caller's scope, passing deliveryType, usePoints and
 * preview so the checkout preview can be refreshed.
 */
package com.quarelix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.data.CheckoutPreview
import com.quarelix.data.MyCoupon
import com.quarelix.ui.theme.CG

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Coupon choice list on the checkout screen; picking an entry closes the picker and refreshes the preview.
@Composable
fun CouponPickerContent(scope: CoroutineScope, model: AppViewModel, coupon: MutableState<MyCoupon?>, showCoupon: MutableState<Boolean>, deliveryType: MutableState<String>, usePoints: MutableState<Boolean>, preview: MutableState<CheckoutPreview?>, myCoupons: MutableState<List<MyCoupon>>) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "不使用优惠券", color = CG.sub, fontSize = 13.sp, modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // The selection is cleared and the picker hidden before the coroutine starts,
                    // so the UI changes without waiting for clearCoupon to finish.
                    coupon.value = null
                    showCoupon.value = false
                    scope.launch { clearCoupon(model, deliveryType, usePoints, preview) }
                }
                .padding(horizontal = 0.dp, vertical = 10.dp),
        )
        // The list is read during composition, so a change to myCoupons recomposes it; an empty
        // list leaves only the no-coupon row.
        for (x in myCoupons.value) {
            Column(modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        coupon.value = x
                        showCoupon.value = false
                        // Each row captures its own x, so a click applies that row's coupon.
                        scope.launch { applyCoupon(model, x, deliveryType, usePoints, preview, coupon) }
                    }
                    .padding(horizontal = 0.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = x.title, fontSize = 13.sp)
                // The second line shows the minimum spend through money(); it shows storeName only
                // when ownerType is exactly "store", and platform-wide text otherwise.
                Text(
                    text = "满 " + money(x.minSpend) + " 可用 · " + (if (x.ownerType == "store") x.storeName else "全平台"),
                    color = CG.sub,
                    fontSize = 10.sp,
                )
            }
            // A divider follows every coupon row, the last one included.
            DividerLine()
        }
    }
}
