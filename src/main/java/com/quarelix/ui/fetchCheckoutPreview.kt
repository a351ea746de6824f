/*
 * Reloads the checkout preview without a coupon, using the current delivery and points choices; a
 * failed request leaves the previous preview unchanged.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.CheckoutPreview

internal suspend fun clearCoupon(
    vm: AppViewModel,
    delivery: MutableState<String>,
    usePoints: MutableState<Boolean>,
    preview: MutableState<CheckoutPreview?>
) {
    runCatching { vm.api.preview(null, delivery.value, usePoints.value) }
        .onSuccess { preview.value = it }
}
