/*
 * Click handler that puts this product into the shared editing state, replacing any earlier
 * selection.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.data.MerchantProduct

internal class EditProductAction(
    val product: MerchantProduct,
    val editing: MutableState<MerchantProduct?>,
) : () -> Unit {
    override fun invoke() { editing.value = product }
}
