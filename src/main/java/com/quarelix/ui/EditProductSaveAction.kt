/*
 * Saves form edits to a merchant product, reports the result via the view model, runs the saved
 * callback on success and then clears the saving flag.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.MerchantProduct

internal class EditProductSaveAction(
    private val vm: AppViewModel,
    private val product: MerchantProduct,
    private val titleState: MutableState<String>,
    private val priceState: MutableState<String>,
    private val stockState: MutableState<String>,
    private val coverUrlState: MutableState<String>,
    private val onSaved: () -> Unit,
    private val savingState: MutableState<Boolean>,
) {
    suspend fun save() {
        val title = titleState.value.trim()
        // Unparsable text, such as "12a", becomes null and is sent to the update as null.
        val price = priceState.value.toDoubleOrNull()
        val stock = stockState.value.toIntOrNull()
        val cover = coverUrlState.value
        // Only an uploaded cover path is sent; anything else leaves the cover unchanged
        val coverPath = if (cover.startsWith("/uploads/")) cover else null
        runCatching { vm.api.updateProduct(product.id, title, price, stock, coverPath) }
            .onSuccess { affected ->
                vm.show(
                    if (affected > 0) "已保存，已通知 $affected 位收藏用户（修改需重新审核）"
                    else "已保存（修改价格/图片需重新审核）",
                )
                onSaved()
            }
            .onFailure { vm.show(it.message ?: "保存失败") }
        savingState.value = false
    }
}
