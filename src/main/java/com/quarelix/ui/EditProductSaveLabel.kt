/*
 * Shows the save button's text, switching to an in-progress label while the shared saving flag is
 * true.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditProductSaveLabel(
    private val savingState: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (savingState.value) "保存中…" else "保存")
    }
}
