package com.quarelix.data

/** 会话概览。 */
data class Conversation(
    val id: String,
    val type: String,
    val orderId: String = "",
    val peer: ChatPeer? = null,
    val lastContent: String = "",
    val lastAt: String = "",
    val unread: Int = 0,
    val blocked: Boolean = false,
)
