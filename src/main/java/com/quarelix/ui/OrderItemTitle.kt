/*
 * Function object that maps an order item to its title text.
 */
package com.quarelix.ui

import com.quarelix.data.OrderItem

internal object OrderItemTitle : (OrderItem) -> CharSequence {
    override fun invoke(it: OrderItem): CharSequence = it.title
}
