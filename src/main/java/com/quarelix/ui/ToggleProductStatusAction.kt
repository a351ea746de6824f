/*
 * Click handler that flips a product between "on" and "off" through the API in a coroutine,
 * bumping the reload counter on success.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.MerchantProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleProductStatusAction(
    val scope: CoroutineScope,
    val vm: AppViewModel,
    val product: MerchantProduct,
    val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                // Any status other than "on", including an unknown one, is sent as "on".
                vm.api.updateProductStatus(product.id, if (product.status == "on") "off" else "on")
                Unit
            }.onSuccess {
                reload.value++
            }
        }
    }
}
