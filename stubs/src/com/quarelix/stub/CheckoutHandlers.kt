// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.CheckoutPoints
import com.quarelix.data.CheckoutPreview
import com.quarelix.data.CreateOrderResult
import com.quarelix.data.PointTxn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Checkout money on the buyer's DemoApi (`preview`/`createOrder`, run by MerchantHandlers' checkout):
 * a claimed, unused coupon of the buyer takes its value off when the goods of its store (all goods for
 * a platform coupon) reach its threshold, else it comes back as `couponError` (refused by createOrder);
 * with usePoints the buyer's points pay 1 yuan per 100 points, up to the goods left after the coupon.
 * A placed order marks the coupon used and spends the points. `points` and `checkin` answer the
 * points balance net of what was spent, and list the spending in the history.
 */
fun checkoutHandlers(st: StandInState): Map<String, Handler> = mapOf(
    "points" to { s, _ ->
        val p = runBlocking { s!!.api.points() }
        var left = pointsBalance(st, s!!, p.balance)
        val txns = (st.pointsSpent[s].orEmpty() + p.transactions).sortedByDescending { it.createdAt }.take(20)
        p.copy(balance = left, transactions = txns.map { t -> t.copy(balanceAfter = left).also { left -= t.amount } })
    },
    "checkin" to { s, _ -> runBlocking { s!!.api.checkin() }.copy(balance = pointsBalance(st, s!!)) },
)

/** [s]'s points: what the DemoApi holds ([held], asked for when not given) less what orders spent. */
private fun pointsBalance(st: StandInState, s: Session, held: Int = runBlocking { s.api.points() }.balance) =
    held + st.pointsSpent[s].orEmpty().sumOf { it.amount }

/**
 * `preview` or `createOrder` ([name]) on [s]'s DemoApi with the stores' delivery [fee]s: preview
 * answers for a method a store does not offer (priced as without saved settings), createOrder refuses it.
 */
internal fun checkoutMoney(st: StandInState, s: Session, name: String, b: JSONObject, fee: (String, String) -> Double?): Any? {
    val order = name == "createOrder"
    var priced: CheckoutPreview? = null
    s.api.storeDeliveryFee = if (order) fee else { id, m -> runCatching { fee(id, m) }.getOrNull() }
    s.api.checkoutDiscount = { pv, couponId, usePoints ->
        val c = st.claims.firstOrNull { it.first === s && it.second.id == couponId }?.second
        val base = cents(pv.groups.filter { c?.ownerType != "store" || it.storeName == c?.storeName }.sumOf { it.goodsAmount })
        val error = when {
            couponId == null -> ""
            c == null || c.status != "unused" -> "优惠券不可用"
            base < c.minSpend -> "${c.title}满 ¥${"%.2f".format(c.minSpend)} 可用"
            else -> ""
        }
        if (order && error.isNotEmpty()) throw ApiException("COUPON_INVALID", error)
        val discount = if (c != null && error.isEmpty()) cents(minOf(c.value, base)) else 0.0
        val balance = pointsBalance(st, s)
        val max = minOf(balance, Math.round((pv.goodsAmount - discount) * 100).toInt())
        val used = if (usePoints) max else 0
        pv.copy(discount = discount, couponError = error, points = CheckoutPoints(balance, max, usePoints, used, used / 100.0),
            payAmount = cents(pv.payAmount - discount - used / 100.0)).also { priced = it }
    }
    val result = callDemo(s.api, name, b)
    if (order) {
        val couponId = b.strOrNull("couponUserId")
        st.claims.replaceAll { if (it.first === s && it.second.id == couponId) it.first to it.second.copy(status = "used") else it }
        val used = priced!!.points.pointsUsed
        if (used > 0) st.pointsSpent.getOrPut(s) { mutableListOf() }.add(0, PointTxn("pt_" + UUID.randomUUID().toString().take(8),
            "redeem", -used, 0, "订单抵扣 ${(result as CreateOrderResult).orderNo}", stamp()))
    }
    return result
}
