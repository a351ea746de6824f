/*
 * Sends the review with trimmed text and only the uploaded image URLs, then shows a message and
 * calls onDone only on success.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.OrderItem

internal suspend fun submitReviewAction(
    vm: AppViewModel,
    orderId: String,
    item: OrderItem,
    rating: MutableState<Int>,
    content: MutableState<String>,
    anonymous: MutableState<Boolean>,
    images: MutableState<List<ReviewImageSlot>>,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching {
        vm.api.submitReview(
            orderId,
            item.id,
            rating.value,
            content.value.trim(),
            anonymous.value,
            images.value.map { it.url },
        )
    }.onSuccess {
        vm.show("评价成功，感谢分享")
        onDone()
    }.onFailure { e ->
        vm.show(e.message ?: "评价失败")
    }
    // Cleared after either outcome, since runCatching catches any throw from the API call.
    busy.value = false
}
