/*
 * Click handler that asks the API to restore a product inside a coroutine, then reports success or
 * the error message through the view model.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.MerchantProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreProductAction(
    val scope: CoroutineScope,
    val vm: AppViewModel,
    val product: MerchantProduct,
    val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                vm.api.restoreProduct(product.id)
                Unit
            }.onSuccess {
                vm.show("已提交重新审核")
                // Incremented only on success, so anything watching the counter reloads just after
                // a completed restore.
                reload.value++
            }.onFailure {
                vm.show(it.message ?: "操作失败")
            }
        }
    }
}
