/*
 * A no-argument callback that sends a product review with the flag false in a coroutine on scope,
 * and increments reload only if that call does not throw.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminReviewPrimaryAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val product: AdminProduct,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        scope.launch { runCatching { vm.api.reviewProduct(product.id, false) }.onSuccess { reload.value += 1 } }
    }
}
