// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.ChatMessage
import com.quarelix.data.ChatPeer
import com.quarelix.data.Conversation
import kotlinx.coroutines.runBlocking

/**
 * Chat between users. A conversation joins a customer (the user who opened it) and a target: a
 * user id, or a store id (联系卖家 on an order sends the sub-order id with the order id: the target is
 * that sub-order's store). A store's side belongs to the store's owners (approved applications,
 * [StandInState.owners]); they share that side's unread count and block flag.
 * A blocked side's messages are refused.
 */
fun chatHandlers(st: StandInState): Map<String, Handler> {
    class Msg(val id: Int, val side: Char, val senderId: String, val content: String, val at: String)
    class Conv(val id: String, val customer: String, val target: String, val orderId: String) {
        val msgs = mutableListOf<Msg>()
        val readUpTo = mutableMapOf('c' to 0, 'o' to 0)   // side ('c' customer, 'o' target) -> last read id
        val blocked = mutableSetOf<Char>()                  // sides that blocked the other
    }
    val convs = mutableListOf<Conv>()
    var seq = 0
    fun me(s: Session) = runBlocking { s.api.me() }
    fun userById(id: String) = st.users.values.firstOrNull { me(it).id == id }
    fun store(id: String) = st.allStores.firstOrNull { it.id == id }
    fun side(s: Session, c: Conv): Char? = when {
        s.phone == c.customer -> 'c'
        store(c.target) != null -> 'o'.takeIf { st.owners[c.target] == s.phone }
        else -> 'o'.takeIf { me(s).id == c.target }
    }
    fun find(s: Session?, id: String): Pair<Conv, Char> {
        val c = convs.firstOrNull { it.id == id }
        val sd = c?.let { side(s!!, it) } ?: throw ApiException("CONV_NOT_FOUND", "会话不存在")
        return c to sd
    }
    fun unread(c: Conv, sd: Char) = c.msgs.count { it.side != sd && it.id > c.readUpTo.getValue(sd) }
    fun peer(c: Conv, sd: Char): ChatPeer? {
        if (sd == 'c') store(c.target)?.let { return ChatPeer(it.id, it.name) }
        val u = (if (sd == 'c') userById(c.target) else st.users[c.customer])?.let(::me) ?: return null
        return ChatPeer(u.id, u.nickname, u.phone)
    }
    return mapOf(
        "openConversation" to { s, b ->
            val orderId = b.strOrNull("orderId").orEmpty()
            val sub = runCatching { runBlocking { s!!.api.order(orderId) } }.getOrNull()?.stores
                ?.firstOrNull { it.id == b.getString("targetUserId") }
            val target = sub?.let { so -> st.allStores.first { it.name == so.storeName }.id } ?: b.getString("targetUserId")
            if (store(target) == null && userById(target) == null) throw ApiException("USER_NOT_FOUND", "对方不存在")
            if (target == me(s!!).id) throw ApiException("CONV_SELF", "不能和自己聊天")
            (convs.firstOrNull { it.customer == s.phone && it.target == target && it.orderId == orderId }
                ?: Conv("cv${convs.size + 1}", s.phone, target, orderId).also { convs += it }).id
        },
        "conversations" to { s, _ ->
            convs.mapNotNull { c -> side(s!!, c)?.let { c to it } }
                .sortedByDescending { (c, _) -> c.msgs.lastOrNull()?.id ?: 0 }
                .map { (c, sd) ->
                    Conversation(c.id, if (store(c.target) != null) "store" else "user", c.orderId, peer(c, sd),
                        c.msgs.lastOrNull()?.content ?: "", c.msgs.lastOrNull()?.at ?: "", unread(c, sd), sd in c.blocked)
                }
        },
        "messages" to { s, b ->
            val (c, sd) = find(s, b.getString("convId"))
            val after = b.optInt("after")
            c.msgs.filter { it.id > after }.map { ChatMessage(it.id, it.senderId, it.content, it.at, it.side == sd) }
        },
        "sendMessage" to { s, b ->
            val (c, sd) = find(s, b.getString("convId"))
            val content = b.getString("content").trim()
            if (content.isEmpty()) throw ApiException("CONTENT_EMPTY", "消息不能为空")
            if ((if (sd == 'c') 'o' else 'c') in c.blocked) throw ApiException("CONV_BLOCKED", "对方已拒收你的消息")
            c.msgs += Msg(++seq, sd, me(s!!).id, content, stamp())
            c.readUpTo[sd] = seq
            true
        },
        "readConversation" to { s, b ->
            val (c, sd) = find(s, b.getString("convId"))
            c.readUpTo[sd] = c.msgs.lastOrNull()?.id ?: 0
            null
        },
        "unreadCount" to { s, _ -> convs.sumOf { c -> side(s!!, c)?.let { unread(c, it) } ?: 0 } },
        "blockConversation" to { s, b ->
            val (c, sd) = find(s, b.getString("id"))
            if (b.getBoolean("block")) c.blocked += sd else c.blocked -= sd
            null
        },
    )
}
