/*
 * Click handler that switches a review between visible and hidden through the admin API. While the
 * call runs, the review is marked busy. On success it shows a message and increments a reload
 * counter.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.ProductReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminReviewToggleClick(
    private val review: ProductReview,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val model: AppViewModel,
    private val hidden: Boolean,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        busyId.value = review.id
        scope.launch {
            runCatching {
                // Here hidden is the review's current state, so the requested status is always its
                // opposite.
                model.api.adminSetReviewStatus(review.id, if (hidden) "visible" else "hidden")
            }.onSuccess {
                model.show(if (hidden) "已恢复该评价" else "已隐藏该评价")
                reload.value = reload.value + 1
            }.onFailure { e ->
                model.show(e.message ?: "操作失败")
            }
            // This runs after success or failure, so the busy marker is cleared either way.
            busyId.value = null
        }
    }
}
