/*
 * Immutable notice record; unless given, it is neither broadcast nor read.
 */
package com.quarelix.data

data class NoticeItem(
    val id: Int,
    val title: String,
    val content: String,
    val createdAt: String,
    val broadcast: Boolean = false,
    val read: Boolean = false
)
