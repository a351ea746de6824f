/*
 * Audit entry keyed by an integer id; only id and action are required.
 */
package com.quarelix.data

data class AdminAuditItem(
    val id: Int, val action: String, val targetType: String = "",
    val detail: String = "", val createdAt: String = ""
)
