/*
 * Click handler that pushes a ProductDetail screen for the captured product's id.
 */
package com.quarelix.ui

import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.data.Product

internal class HomeProductDetailClick(private val vm: AppViewModel, private val product: Product) : () -> Unit {
    override fun invoke() {
        vm.push(Screen.ProductDetail(product.id))
    }
}
