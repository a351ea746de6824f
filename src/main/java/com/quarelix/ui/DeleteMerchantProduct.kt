/*
 * Deletes the product through the API and shows the returned result, clears deleteTarget and
 * increments reload; on failure it shows the error message or "删除失败".
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.MerchantProduct

internal suspend fun deleteMerchantProduct(model: AppViewModel, product: MerchantProduct, deleteTarget: MutableState<MerchantProduct?>, reload: MutableState<Int>) {
  runCatching { model.api.deleteProduct(product.id) }
    .onSuccess {
      model.show(it)
      deleteTarget.value = null
      reload.value++
    }
    .onFailure { model.show(it.message ?: "删除失败") }
}
