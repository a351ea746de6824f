package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal suspend fun setUserStatusAndReload(
    token: String,
    user: AdminUser,
    status: String,
    reason: MutableState<String>,
    reasonFor: MutableState<Pair<AdminUser, String>?>,
    reload: MutableState<Int>,
) {
    // On failure, reasonFor stays set and reload isn't bumped, so the prompt remains.
    runCatching { AdminApi.setUserStatus(token, user.id, status, reason.value) }
        .onSuccess {
            reasonFor.value = null
            reload.value = reload.value + 1
        }
}
