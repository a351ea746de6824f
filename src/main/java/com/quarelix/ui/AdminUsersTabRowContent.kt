/*
 * Draws the action buttons for one user's admin detail: notify, ban or unban, delete and close.
 * Notify and delete only store the user id in noticeTarget or confirmDelete, and whatever reads
 * those states does the follow-up. Close clears detailState. Ban and unban run in coroutines on
 * the given scope and bump reload so the list refetches.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.quarelix.AppViewModel
import com.quarelix.data.AdminUserDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AdminUsersTabRowContent(
    model: AppViewModel,
    reload: MutableState<Int>,
    currentStatus: MutableState<String>,
    noticeTarget: MutableState<String?>,
    confirmDelete: MutableState<String?>,
    scope: CoroutineScope,
    detailState: MutableState<AdminUserDetail?>,
    detail: AdminUserDetail,
    banReason: MutableState<String>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = {
            noticeTarget.value = detail.id
        }) { Text("通知") }
        when {
            // Only the exact status "active" offers ban. Any other value, including an unexpected
            // one, offers unban.
            currentStatus.value == "active" -> {
                TextButton(onClick = {
                    scope.launch {
                        // banReason is read inside the coroutine, so the text present when it runs
                        // is what gets sent.
                        saveUserStatus(
                            model,
                            currentStatus,
                            detail.id,
                            "banned",
                            banReason.value,
                            reload,
                        )
                    }
                }) { Text("封禁") }
            }

            else -> {
                // Unban: set the user back to "active" and refresh the list
                TextButton(onClick = {
                    scope.launch {
                        // Unban sends an empty reason. The local status becomes "active" only
                        // after the call succeeds, and that recomposes this row to show ban again.
                        runCatching {
                            model.api.adminSetUserStatus(detail.id, "active", "")
                        }.onSuccess {
                            currentStatus.value = "active"
                            model.show("已解封")
                            reload.value += 1
                        }.onFailure {
                            model.show(it.message ?: "操作失败")
                        }
                    }
                }) { Text("解封") }
            }
        }

        TextButton(onClick = {
            confirmDelete.value = detail.id
        }) { Text("删除") }

        TextButton(onClick = {
            detailState.value = null
        }) { Text("关闭") }
    }
}
