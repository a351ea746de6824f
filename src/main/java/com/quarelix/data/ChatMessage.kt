/*
 * Holds one chat message; mine defaults to false when not set.
 */
package com.quarelix.data

data class ChatMessage(
    val id: Int,
    val senderId: String,
    val content: String,
    val createdAt: String,
    val mine: Boolean = false
)
