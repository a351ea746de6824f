/*
 * Fetches a checkout preview from the current coupon id, delivery value and points flag; any
 * failure is caught and leaves the earlier preview unchanged.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.CheckoutPreview
import com.quarelix.data.MyCoupon

internal suspend fun loadCheckoutPreview(
    vm: AppViewModel,
    usePoints: Boolean,
    coupon: MutableState<MyCoupon?>,
    delivery: MutableState<String>,
    preview: MutableState<CheckoutPreview?>,
) {
    runCatching { vm.api.preview(coupon.value?.id, delivery.value, usePoints) }.onSuccess { preview.value = it }
}
