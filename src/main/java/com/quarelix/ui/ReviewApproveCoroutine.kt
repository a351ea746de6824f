package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal suspend fun reviewApproveCoroutine(
    token: String,
    app: ReviewApp,
    tab: MutableState<Int>,
    reload: MutableState<Int>
) {
    runCatching {
        AdminApi.reviewItem(token, tab.value, app.id, true)
    }.onSuccess {
        // Bumping the counter asks observers to reload. A failed request leaves it unchanged.
        reload.value++
    }
}
