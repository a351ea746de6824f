package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal suspend fun setUserStatusAndReload(
    token: String,
    user: AdminUser,
    status: String,
    reason: MutableState<String>,
    reasonFor: MutableState<Pair<AdminUser, String>?>,
    reload: MutableState<Int>,
    model: AppViewModel,
) {
    // On failure, reasonFor stays set and reload isn't bumped, so the prompt remains under the
    // failure's message.
    loadCatching { AdminApi.setUserStatus(token, user.id, status, reason.value) }
        .onSuccess {
            reasonFor.value = null
            reload.value = reload.value + 1
        }.onFailure { model.show(it.message ?: "操作失败") }
}
