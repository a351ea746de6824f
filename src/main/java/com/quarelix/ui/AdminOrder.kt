/*
 * Immutable order row; status and time stay raw strings and amount is a Double.
 */
package com.quarelix.ui

internal data class AdminOrder(
    val id: String,
    val no: String,
    val buyer: String,
    val amount: Double,
    val status: String,
    val time: String,
)
