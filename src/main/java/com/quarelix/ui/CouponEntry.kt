/*
 * Draws a full-width coupon row in a lazy list. Tapping it sets showCoupon, and its trailing text
 * reads coupon and preview, so the row redraws when either changes.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.data.CheckoutPreview
import com.quarelix.data.MyCoupon
import com.quarelix.ui.theme.CG

@Composable
internal fun LazyItemScope.CouponEntry(
    showCoupon: MutableState<Boolean>,
    coupon: MutableState<MyCoupon?>,
    preview: MutableState<CheckoutPreview?>,
) {
    // Clip comes before background and clickable so both the fill and the ripple keep the rounded
    // corners. Padding comes last so the whole padded area is tappable.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface)
            .clickable { showCoupon.value = true }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("优惠券", fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        // The discount comes from preview, not from coupon, and falls back to 0.0 while preview is
        // null, so a selected coupon shows a zero discount until a preview arrives.
        Text(
            if (coupon.value != null) "-¥${money(preview.value?.discount ?: 0.0)}" else "选择优惠券",
            color = if (coupon.value != null) CG.red else CG.sub,
            fontSize = 12.sp,
        )
        Text(" ›", color = CG.sub, fontSize = 14.sp)
    }
}
