/*
 * Shows the action buttons for one admin user, offering ban or unban depending on whether its
 * status equals "active". Ban and delete only write to shared state (reasonFor, reason,
 * confirmDelete, selected), which lets prompts held outside this function ask for a reason or
 * confirmation. Unban and logout launch their work on the given scope. Each handler is remembered
 * with keys, so the lambda is rebuilt when the user, scope or token it captures changes.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun UsersRowActions(
    user: AdminUser,
    scope: CoroutineScope,
    token: String,
    reasonFor: MutableState<Pair<AdminUser, String>?>,
    reason: MutableState<String>,
    selected: MutableState<AdminUser?>,
    reload: MutableState<Int>,
    confirmDelete: MutableState<AdminUser?>,
    model: AppViewModel,
) {
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Any status other than "active", including an unexpected value, shows the unban
            // button.
            if (user.status == "active") {
                // Banning asks for a reason first
                val onBan = remember(user) { {
                    reasonFor.value = user to "banned"
                    // Clearing the shared reason makes the prompt open empty instead of holding
                    // text typed for an earlier user.
                    reason.value = ""
                } }
                TextButton(onClick = onBan) {
                    Text("حظر", color = Danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                val onUnban: () -> Unit = remember(scope, token, user) { {
                    scope.launch { unbanUser(token, user, selected, reload, model) }
                } }
                TextButton(onClick = onUnban) {
                    Text("رفع الحظر", color = Brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            val onLogout: () -> Unit = remember(scope, token, user) {
                { scope.launch {
                    // runCatching swallows a failed logout, so the selection is cleared either way
                    // and no message is shown.
                    runCatching { AdminApi.logoutUser(token, user.id) }
                    selected.value = null
                } }
            }
            TextButton(onClick = onLogout) {
                Text("تسجيل خروج", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // No delete request is sent here; the user is only recorded in confirmDelete and the
            // selection is dropped.
            val onDelete = remember(user) {
                { confirmDelete.value = user; selected.value = null }
            }
            TextButton(onClick = onDelete) {
                Text("حذف", color = Danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
