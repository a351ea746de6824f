/*
 * Carries the result of creating an order as one immutable value.
 */
package com.quarelix.data

/**
 * All three fields are required; none has a default.
 */
data class CreateOrderResult(val orderId: String, val orderNo: String, val payAmount: Double)
