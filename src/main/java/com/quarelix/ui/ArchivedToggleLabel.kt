/*
 * Shows a small row label whose text follows a shared flag, recomposing whenever that flag is
 * flipped elsewhere.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.quarelix.ui.theme.CG

internal class ArchivedToggleLabel(
    private val showArchivedState: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // True offers hiding archived items; false offers viewing them.
        Text(
            if (showArchivedState.value) "隐藏已归档" else "查看已归档",
            color = CG.blue,
            fontSize = 12.sp,
        )
    }
}
