package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal suspend fun approveReviewItem(
    token: String,
    app: ReviewApp,
    tab: MutableState<Int>,
    reload: MutableState<Int>,
    model: AppViewModel,
) {
    loadCatching {
        AdminApi.reviewItem(token, tab.value, app.id, true)
    }.onSuccess {
        // Bumping the counter asks observers to reload. A failed request leaves it unchanged and shows its message.
        reload.value++
    }.onFailure { model.show(it.message ?: "操作失败") }
}
