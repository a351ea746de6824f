package com.quarelix.data

/** 会话对方 */
data class ChatPeer(val id: String, val nickname: String, val phone: String = "")
