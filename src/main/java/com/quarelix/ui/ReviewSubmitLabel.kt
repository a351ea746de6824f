/*
 * Picks the submit button text. Submitting takes priority over image uploading when both flags are
 * set, and otherwise the default label is shown.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ReviewSubmitLabel(busy: MutableState<Boolean>, uploading: MutableState<Boolean>) {
    Text(
        when {
            busy.value -> "提交中…"
            uploading.value -> "图片上传中…"
            else -> "提交评价"
        },
    )
}
