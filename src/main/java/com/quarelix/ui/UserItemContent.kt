/*
 * Renders one user-list row as a full-width clickable Glass card; the click action comes from
 * userSelectAction, given that row's user and the selected state shared by every row.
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

internal class UserItemContent(
    private val items: List<AdminUser>,
    private val selected: MutableState<AdminUser?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val user = items[index]
        // Click handler is recreated only when the item changes
        val onClick = remember(user) { userSelectAction(user, selected) }

        Glass(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            16.dp,
            content = userCardContent(user),
        )
    }
}
