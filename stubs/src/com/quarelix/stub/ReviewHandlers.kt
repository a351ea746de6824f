// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.ProductReview
import com.quarelix.data.ReviewSummary
import com.quarelix.data.ReviewsPage
import kotlinx.coroutines.runBlocking

/**
 * One review book for every reader, seeded with DemoApi's demo reviews: a buyer's `submitReview` (the
 * buyer's DemoApi checks the order and marks the item reviewed) is what `productReviews` (visible ones),
 * the store owner's `merchantReviews`/`replyReview` and the admin's `adminReviews`/`adminSetReviewStatus` read.
 */
fun reviewHandlers(st: StandInState): Map<String, Handler> {
    val book = runBlocking { st.guest.merchantReviews(null) }.toMutableList()   // newest first
    fun visible(productId: String) = book.filter { it.productId == productId && it.status != "hidden" }
    fun summary(productId: String): ReviewSummary {
        val list = visible(productId)
        val avg = if (list.isEmpty()) 0.0 else Math.round(list.sumOf { it.rating.toDouble() } / list.size * 10) / 10.0
        return ReviewSummary(list.size, avg, (1..5).associateWith { n -> list.count { it.rating == n } })
    }
    fun indexOf(id: String) = book.indexOfFirst { it.id == id }.also { if (it < 0) throw ApiException("REVIEW_NOT_FOUND", "评价不存在") }
    return mapOf(
        "submitReview" to { s, b ->
            val before = runBlocking { s!!.api.merchantReviews(null) }.map { it.id }.toSet()
            callDemo(s!!.api, "submitReview", b)
            val r = runBlocking { s.api.merchantReviews(null) }.first { it.id !in before }
            val store = allGoods(st).firstOrNull { it.id == r.productId }?.store
            book.add(0, r.copy(storeId = store?.id ?: r.storeId, storeName = store?.name ?: r.storeName))
            summary(r.productId)
        },
        "productReviews" to { _, b ->
            val id = b.getString("id")
            val list = visible(id)
            ReviewsPage(summary(id), list.drop(b.optInt("offset", 0)).take(b.optInt("limit", 20)), list.size)
        },
        "merchantReviews" to { s, b ->
            val storeId = ownStore(st, s, b.strOrNull("storeId"))
            book.filter { it.storeId == storeId }
        },
        "replyReview" to { s, b ->
            val i = indexOf(b.getString("reviewId"))
            if (owned(st, s).none { it.id == book[i].storeId }) throw ApiException("REVIEW_NOT_FOUND", "评价不存在")
            val text = b.getString("reply").trim()
            if (text.isEmpty()) throw ApiException("REPLY_REQUIRED", "回复内容不能为空")
            if (text.length > 500) throw ApiException("REPLY_TOO_LONG", "回复最多 500 字")
            if (book[i].status == "hidden") throw ApiException("REVIEW_HIDDEN", "该评价已被平台隐藏，无法回复")
            book[i] = book[i].copy(merchantReply = text, merchantRepliedAt = stamp())
            null
        },
        "adminReviews" to { _, b ->
            val status = b.optString("status", "all")
            val q = b.optString("q").trim()
            book.filter { status == "all" || it.status == status }.filter {
                q.isEmpty() || it.content.contains(q, true) || it.productTitle.contains(q, true) ||
                    it.storeName.contains(q, true) || it.userName.contains(q, true) || it.userPhone.contains(q)
            }
        },
        "adminSetReviewStatus" to { _, b ->
            val status = b.getString("status")
            if (status != "visible" && status != "hidden") throw ApiException("STATUS_INVALID", "状态不合法")
            val i = indexOf(b.getString("reviewId"))
            book[i] = book[i].copy(status = status)
            null
        },
    )
}
