/*
 * Previews checkout with the chosen coupon; if the server reports a coupon error, shows it, clears
 * the coupon and fetches a coupon-free preview.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.CheckoutPreview
import com.quarelix.data.MyCoupon

internal suspend fun applyCoupon(
    vm: AppViewModel,
    c: MyCoupon,
    delivery: MutableState<String>,
    usePoints: MutableState<Boolean>,
    preview: MutableState<CheckoutPreview?>,
    coupon: MutableState<MyCoupon?>
) {
    val localPreview = runCatching {
        // A failed request returns early, leaving both preview and coupon untouched.
        vm.api.preview(c.id, delivery.value, usePoints.value)
    }.getOrNull() ?: return
    preview.value = localPreview
    // A blank couponError means the coupon was accepted.
    if (localPreview.couponError.isBlank()) return
    // The coupon was rejected: drop it and reload the preview without a coupon
    vm.show(localPreview.couponError)
    coupon.value = null
    runCatching { vm.api.preview(null, delivery.value, usePoints.value) }
        .onSuccess { preview.value = it }
}
