package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal suspend fun reviewRejectCoroutine(
    token: String,
    app: ReviewApp,
    tab: MutableState<Int>,
    reload: MutableState<Int>
) {
    runCatching {
        // false rejects. tab.value is read when the call is made.
        AdminApi.reviewItem(token, tab.value, app.id, false)
    }.onSuccess {
        reload.value++
    }
}
