/*
 * Deletes a user through the admin API and reports the outcome as a message.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminUserDetail

internal suspend fun deleteUserAndReport(
    model: AppViewModel,
    uid: String,
    detail: MutableState<AdminUserDetail?>,
    confirmDelete: MutableState<String?>,
    reload: MutableState<Int>,
) {
    // On success, any returned names are joined into the message, and the detail and confirmation
    // are cleared. On failure, only the confirmation is cleared, so the detail stays open.
    runCatching { model.api.adminDeleteUser(uid) }
        .onSuccess { closed ->
            model.show(if (closed.isEmpty()) "已永久删除" else "已删除，同时关闭店铺：${closed.joinToString("、")}")
            detail.value = null
            confirmDelete.value = null
            reload.value++
        }
        .onFailure {
            model.show(it.message ?: "删除失败")
            confirmDelete.value = null
        }
}
