package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal suspend fun deleteUserAndReload(
    token: String,
    user: AdminUser,
    confirmDelete: MutableState<AdminUser?>,
    reload: MutableState<Int>,
) {
    // On failure the dialog stays open and no reload happens.
    runCatching { AdminApi.deleteUser(token, user.id) }.onSuccess {
        confirmDelete.value = null
        reload.value = reload.value + 1
    }
}
