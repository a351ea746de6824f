// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.NoticeItem
import kotlinx.coroutines.runBlocking

/**
 * In-app notices: adminSendNotice appends one (to userId / userIds, or to everyone when both are
 * empty), notices lists the caller's newest first, readNotice marks one read for the caller.
 */
fun noticeHandlers(st: StandInState): Map<String, Handler> {
    class Notice(val id: Int, val title: String, val content: String, val at: String, val to: Set<String>) {
        val readBy = mutableSetOf<String>()
    }
    val notices = mutableListOf<Notice>()
    fun uid(s: Session?) = runBlocking { s!!.api.me() }.id
    fun mine(u: String) = notices.filter { it.to.isEmpty() || u in it.to }
    return mapOf(
        "notices" to { s, _ ->
            val u = uid(s)
            mine(u).sortedByDescending { it.id }.map { NoticeItem(it.id, it.title, it.content, it.at, it.to.isEmpty(), u in it.readBy) }
        },
        "readNotice" to { s, b ->
            val u = uid(s)
            (mine(u).firstOrNull { it.id == b.getInt("id") } ?: throw ApiException("NOTICE_NOT_FOUND", "通知不存在")).readBy += u
            null
        },
        "adminSendNotice" to { _, b ->
            val ids = b.optJSONArray("userIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            val to = (ids + b.strOrNull("userId").orEmpty()).filter { it.isNotBlank() }.toSet()
            notices += Notice(notices.size + 1, b.getString("title"), b.getString("content"),
                stamp(), to)
            null
        },
    )
}
