/*
 * Renders the review at index as a card, with reply and preview callbacks that write into the
 * given MutableState holders.
 */
package com.quarelix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quarelix.AppViewModel
import com.quarelix.data.ProductReview

@Composable
fun LazyItemScope.MerchantReviewItem(
    index: Int,
    items: List<ProductReview>,
    vm: AppViewModel,
    replyTarget: MutableState<ProductReview?>,
    previewImage: MutableState<String?>,
) {
    // The index must lie within items, or this throws.
    val review = items[index]
    // Keyed on review, so the lambda is rebuilt when a different review appears at this index.
    val onReply =
        remember(review) {
            { replyTarget.value = review }
        }
    // Remembered without keys, so the first previewImage holder captured here stays in use.
    val onPreview =
        remember {
            { img: String -> previewImage.value = img }
        }
    MerchantReviewCard(
        vm,
        review,
        onReply,
        onPreview,
    )
}
