/*
 * Sends the trimmed reply through the view model's API, reports the outcome with show, and then
 * clears the busy flag the caller passed in.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.ProductReview

/**
 * 调用 replyReview 提交去除首尾空白后的回复内容：成功时提示并关闭弹窗，失败时提示错误信息；最后结束提交中状态。
 */
suspend fun submitMerchantReply(
    model: AppViewModel,
    review: ProductReview,
    text: MutableState<String>,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching { model.api.replyReview(review.id, text.value.trim()) }
        .onSuccess {
            model.show("回复成功")
            onDone()
        }
        .onFailure { model.show(it.message ?: "回复失败") }
    // This runs after success and failure alike, because runCatching turns any thrown error into a
    // failure result.
    busy.value = false
}
