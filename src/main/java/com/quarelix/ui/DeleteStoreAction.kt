package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal suspend fun deleteStoreAction(
    adminSessionToken: String,
    store: AdminStore,
    pendingDeletionStore: MutableState<AdminStore?>,
    reloadVersion: MutableState<Int>,
    model: AppViewModel,
) {
    // On any failure the store stays pending, its message shows and no reload happens.
    loadCatching { AdminApi.deleteStore(adminSessionToken, store.id, store.name) }.onSuccess {
        pendingDeletionStore.value = null
        reloadVersion.value += 1
    }.onFailure { model.show(it.message ?: "删除失败") }
}
