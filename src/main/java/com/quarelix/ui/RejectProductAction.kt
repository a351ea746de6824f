/*
 * Starts rejecting a product locally. It prefills a default reason and stores the "prod" tag with
 * the product id as the pending rejection target.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.data.AdminProduct
import kotlin.Pair

/** 管理端商品审核：驳回商品 -> 预填驳回原因并记下驳回目标。 */
internal class RejectProductAction(
        private val product: AdminProduct,
        private val rejectReason: MutableState<String>,
        private val rejectTarget: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        rejectReason.value = "商品信息不符合规范"
        rejectTarget.value = "prod" to product.id
    }
}
