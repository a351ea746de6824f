/*
 * Groups one store's cart items with its name and delivery fee.
 */
package com.quarelix.data

data class CartStore(val id: String, val name: String, val deliveryFee: Double, val items: List<CartItem>)
