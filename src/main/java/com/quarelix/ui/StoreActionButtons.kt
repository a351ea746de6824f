/*
 * Renders a row of moderation buttons for one store and routes each click either to a coroutine or
 * to plain state changes. The four action buttons share one remembered launcher, which starts
 * storeAction in the admin session scope with a fixed action string, so a tap never waits on the
 * network. Delete makes no server call here: it marks the store as pending deletion and clears the
 * selection.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.quarelix.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StoreActionButtons(
    adminSessionScope: CoroutineScope,
    adminSessionToken: String,
    store: AdminStore,
    selectedStore: MutableState<AdminStore?>,
    reloadVersion: MutableState<Int>,
    pendingDeletionStore: MutableState<AdminStore?>,
    model: AppViewModel,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Shared action launcher, rebuilt only when scope, token or store change
        val act: (String) -> Unit = remember(adminSessionScope, adminSessionToken, store) {
            { actionType -> launchStoreAction(adminSessionScope, adminSessionToken, store, selectedStore, reloadVersion, actionType, model) }
        }
        // Each handler is remembered against act, so it is rebuilt only when act is.
        val onWarn = remember(act) { { act("warn") } }
        TextButton(onClick = onWarn) { Text("警告") }
        val onSuspend = remember(act) { { act("suspend") } }
        TextButton(onClick = onSuspend) { Text("停權") }
        val onBan = remember(act) { { act("ban") } }
        TextButton(onClick = onBan) { Text("不予登錄") }
        val onResume = remember(act) { { act("resume") } }
        TextButton(onClick = onResume) { Text("恢復") }
        // This is keyed on store alone, unlike act, so a new scope or token does not recreate it.
        val onDelete = remember(store) { { requestDelete(store, pendingDeletionStore, selectedStore) } }
        TextButton(onClick = onDelete) { Text("刪除", color = Danger) }
    }
}

private fun launchStoreAction(
    adminSessionScope: CoroutineScope,
    adminSessionToken: String,
    store: AdminStore,
    selectedStore: MutableState<AdminStore?>,
    reloadVersion: MutableState<Int>,
    actionType: String,
    model: AppViewModel,
) {
    adminSessionScope.launch {
        storeAction(adminSessionToken, store, actionType, selectedStore, reloadVersion, model)
    }
}

/**
 * The server call comes later through deleteStoreAction, which clears pendingDeletionStore only
 * when the call succeeds.
 */
private fun requestDelete(
    store: AdminStore,
    pendingDeletionStore: MutableState<AdminStore?>,
    selectedStore: MutableState<AdminStore?>,
) {
    pendingDeletionStore.value = store
    selectedStore.value = null
}
