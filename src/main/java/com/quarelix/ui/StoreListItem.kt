/*
 * Draws one clickable store row in a lazy list, reading the store at index from items and wrapping
 * its content in Glass.
 */
package com.quarelix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.StoreListItem(
    items: List<AdminStore>,
    selectedStore: MutableState<AdminStore?>,
    index: Int,
) {
    val store = items[index]
    // Remembered per store, so the handler is rebuilt only when a different store sits at this
    // index.
    val onClick = remember(store) { StoreSelectAction(store, selectedStore) }
    Glass(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        16.dp,
    ) {
        StoreItemContent(store)
    }
}
