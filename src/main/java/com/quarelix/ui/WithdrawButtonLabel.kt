/*
 * Renders the withdraw button text, showing a submitting label while the shared busy flag is true.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.WithdrawButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "提交中…" else "提交申请")
}
