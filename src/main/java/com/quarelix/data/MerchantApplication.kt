/*
 * Immutable record of a merchant application's status and submitted details.
 */
package com.quarelix.data

data class MerchantApplication(val status: String, val storeName: String = "", val contact: String = "", val reason: String = "", val rejectReason: String = "")
