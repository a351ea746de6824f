/*
 * Sends a rejection for the app under the currently selected tab through AdminApi.reviewItem,
 * bumping reload on success and showing the error otherwise.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal suspend fun rejectReviewItem(
    token: String,
    app: ReviewApp,
    tab: MutableState<Int>,
    reload: MutableState<Int>,
    model: AppViewModel,
) {
    loadCatching {
        AdminApi.reviewItem(token, tab.value, app.id, false)
    }.onSuccess {
        reload.value++
    }.onFailure { model.show(it.message ?: "操作失败") }
}
