/*
 * Immutable withdrawal record carrying a name, phone and Double amount, compared by value.
 */
package com.quarelix.ui

internal data class AdminWithdraw(
    val id: String,
    val name: String,
    val phone: String,
    val amount: Double,
)
