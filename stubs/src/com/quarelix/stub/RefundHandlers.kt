// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AdminRefundItem
import com.quarelix.data.ApiException
import com.quarelix.data.Order
import com.quarelix.data.RefundItem
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** A buyer's refund request on one order (status pending / approved / rejected). */
private data class RefundRequest(
    val id: String, val phone: String, val orderId: String, val orderNo: String, val storeIds: List<String>,
    val amount: Double, val reason: String, val status: String, val createdAt: String,
)

/**
 * Refunds. `applyRefund` keeps the buyer's request on a paid or shipped order (order, its stores,
 * the pay amount, reason); `merchantRefunds` lists the requests touching the caller's stores and
 * `reviewRefund` decides one; the admin side arbitrates any (`adminRefunds` pending ones,
 * `adminReviewRefund`). Approving runs the buyer's own DemoApi `applyRefund`, which cancels the
 * whole order, pays the amount back into the buyer's wallet and marks the refund approved. DemoApi
 * cannot record a request, so the buyer's `order`/`orders` show it here: requested, or rejected.
 */
fun refundHandlers(st: StandInState): Map<String, Handler> {
    val requests = mutableListOf<RefundRequest>()   // newest first

    fun mine(s: Session?) = owned(st, s).map { it.id }.toSet()
    fun find(id: String, storeIds: Set<String>? = null) = requests.firstOrNull { r ->
        r.id == id && (storeIds == null || r.storeIds.any { it in storeIds })
    } ?: throw ApiException("REFUND_NOT_FOUND", "退款申请不存在")
    fun review(r: RefundRequest, approve: Boolean) {
        if (r.status != "pending") throw ApiException("ALREADY_REVIEWED", "该退款申请已处理")
        if (approve) runBlocking { st.users.getValue(r.phone).api.applyRefund(r.orderId, r.reason) }
        requests[requests.indexOf(r)] = r.copy(status = if (approve) "approved" else "rejected")
    }
    fun shown(phone: String, o: Order): Order {
        if (o.refundStatus.isNotBlank()) return o
        val r = requests.firstOrNull { it.phone == phone && it.orderId == o.id } ?: return o
        return o.copy(refundStatus = if (r.status == "pending") "requested" else r.status)
    }

    return mapOf(
        "applyRefund" to { s, b ->
            val o = runCatching { runBlocking { s!!.api.order(b.getString("orderId")) } }.getOrNull()
                ?: throw ApiException("ORDER_NOT_FOUND", "订单不存在")
            if (o.status != "paid" && o.status != "shipped") throw ApiException("ORDER_STATUS_INVALID", "该订单当前不可退款")
            if (requests.any { it.orderId == o.id && it.status == "pending" }) throw ApiException("REFUND_PENDING", "已申请退款，等待商家处理")
            val storeIds = o.stores.mapNotNull { so -> st.allStores.firstOrNull { it.name == so.storeName }?.id }
            requests.add(0, RefundRequest(UUID.randomUUID().toString(), s!!.phone, o.id, o.orderNo, storeIds,
                o.payAmount, b.getString("reason"), "pending", stamp()))
            null
        },
        "merchantRefunds" to { s, _ ->
            val stores = mine(s)
            requests.filter { r -> r.storeIds.any { it in stores } }
                .map { RefundItem(it.id, it.orderNo, it.amount, it.reason, it.status, it.createdAt) }
        },
        "reviewRefund" to { s, b -> review(find(b.getString("id"), mine(s)), b.getBoolean("approve")); null },
        "adminRefunds" to { _, _ ->
            requests.filter { it.status == "pending" }
                .map { AdminRefundItem(it.id, it.orderNo, it.amount, it.phone, it.status, it.createdAt) }
        },
        "adminReviewRefund" to { _, b -> review(find(b.getString("id")), b.getBoolean("approve")); null },
        "order" to { s, b -> shown(s!!.phone, runBlocking { s.api.order(b.getString("id")) }) },
        "orders" to { s, b ->
            runBlocking { s!!.api.orders(b.optInt("limit", 20), b.optInt("offset", 0)) }.map { shown(s!!.phone, it) }
        },
    )
}
