/*
 * Shows the reply submit text, switching to an in-progress label while busy is true.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.MerchantReplySubmitLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the text recompose whenever the flag changes.
    Text(if (busy.value) "提交中…" else "提交回复")
}
