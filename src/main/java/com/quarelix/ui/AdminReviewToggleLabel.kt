/*
 * Button label for an admin review row: a processing text while this review is the busy one,
 * otherwise the action opposite its current state, green to restore and red to hide.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.quarelix.data.ProductReview
import com.quarelix.ui.theme.CG

@Composable
internal fun RowScope.AdminReviewToggleLabel(
    review: ProductReview,
    hidden: Boolean,
    busyId: MutableState<String?>
) {
    Text(
        if (busyId.value == review.id) "处理中…" else if (hidden) "恢复" else "隐藏",
        fontSize = 12.sp,
        color = if (hidden) CG.green else CG.red
    )
}
