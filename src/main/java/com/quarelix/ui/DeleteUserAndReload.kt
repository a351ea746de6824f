package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal suspend fun deleteUserAndReload(
    token: String,
    user: AdminUser,
    confirmDelete: MutableState<AdminUser?>,
    reload: MutableState<Int>,
    model: AppViewModel,
) {
    // On failure the dialog stays open under the failure's message and no reload happens.
    loadCatching { AdminApi.deleteUser(token, user.id) }.onSuccess {
        confirmDelete.value = null
        reload.value = reload.value + 1
    }.onFailure { model.show(it.message ?: "删除失败") }
}
