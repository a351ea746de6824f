/*
 * Approves one admin product through the review API in the given scope. Unlike the other
 * approvals, it sends no reason and shows no message on success.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.AdminProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 管理端商品审核：通过商品并刷新列表。 */
internal class ApproveProductAction(
        private val scope: CoroutineScope,
        private val vm: AppViewModel,
        private val product: AdminProduct,
        private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the review runs later in scope.
        scope.launch {
            // A failed approval leaves the list unreloaded and shows its message.
            runCatching { vm.api.reviewProduct(product.id, true) }
                    .onSuccess { reload.value = reload.value + 1 }
                    .onFailure { vm.show(it.message ?: "操作失败") }
        }
    }
}
