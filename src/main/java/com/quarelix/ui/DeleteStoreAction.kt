package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal suspend fun deleteStoreAction(
    adminSessionToken: String,
    store: AdminStore,
    pendingDeletionStore: MutableState<AdminStore?>,
    reloadVersion: MutableState<Int>,
) {
    // On any failure the store stays pending and no reload happens.
    val result = runCatching { AdminApi.deleteStore(adminSessionToken, store.id, store.name) }
    result.onSuccess {
        pendingDeletionStore.value = null
        reloadVersion.value += 1
    }
}
