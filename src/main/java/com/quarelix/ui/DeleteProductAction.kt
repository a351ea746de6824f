/*
 * Click handler that records this product in the shared delete-target state; it deletes nothing
 * itself.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.data.MerchantProduct

internal class DeleteProductAction(
    val product: MerchantProduct,
    val deleteTarget: MutableState<MerchantProduct?>,
) : () -> Unit {
    override fun invoke() { deleteTarget.value = product }
}
