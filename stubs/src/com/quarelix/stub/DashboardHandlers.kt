// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.CsvExport
import com.quarelix.data.DashboardDay
import com.quarelix.data.DashboardHeat
import com.quarelix.data.DashboardStock
import com.quarelix.data.DashboardStore
import com.quarelix.data.MerchantDashboard
import com.quarelix.data.MerchantOrder
import com.quarelix.data.MerchantProduct
import com.quarelix.data.Store
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The merchant dashboard over every buyer's orders of the owner's stores (the owner's own DemoApi
 * holds only the owner's orders): `merchantDashboard` (the last `days` days up to today, or
 * `from`..`to`, 1..92 days; one store or all the owner's) and `exportDashboard` (one CSV row per
 * day and store). Paid, shipped and completed sub-orders count as sold. Browse figures come from the
 * views of the stores and their products (`st.views`): views, distinct visitors, average stay, and a
 * heat of views plus a view per minute stayed; products (through the registry's `merchantProducts`)
 * with stock up to [LOW_STOCK] are listed as low.
 */
fun dashboardHandlers(st: StandInState, registry: () -> Map<String, Handler>): Map<String, Handler> {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun stores(s: Session?, storeId: String?): List<Store> {
        val id = ownStore(st, s, storeId)
        return owned(st, s).filter { storeId.isNullOrBlank() || it.id == id }
    }
    // (buyer's phone, sub-order) for each buyer's orders of these stores
    fun orders(stores: List<Store>): List<Pair<String, MerchantOrder>> = st.users.values.flatMap { u ->
        stores.flatMap { c -> runBlocking { u.api.merchantOrders(c.id, null) }.map { u.phone to it } }
    }
    fun range(days: Int, from: String?, to: String?): List<String> {
        val f = from?.let { runCatching { fmt.parse(it) }.getOrNull() }
        val t = to?.let { runCatching { fmt.parse(it) }.getOrNull() }
        val n = (if (f != null && t != null) Math.round((t.time - f.time) / 86_400_000.0).toInt() + 1 else days).coerceIn(1, 92)
        val cal = Calendar.getInstance()
        return (0 until n).map { i -> cal.time = if (f != null && t != null) t else Date(); cal.add(Calendar.DAY_OF_MONTH, i - n + 1); fmt.format(cal.time) }
    }
    fun List<Pair<String, MerchantOrder>>.gmv() = cents(sumOf { it.second.payAmount })
    fun List<Pair<String, MerchantOrder>>.avg() = if (isEmpty()) 0.0 else cents(gmv() / size)
    fun MerchantOrder.day() = createdAt.take(10)
    // each store's products, by the owner's own call
    fun products(s: Session?, c: Store) = (registry().getValue("merchantProducts")(s, JSONObject().put("storeId", c.id)
        .put("includeArchived", true)) as List<*>).filterIsInstance<MerchantProduct>()
    // the views of a store's page and of its products
    fun views(c: Store, ps: List<MerchantProduct>, dates: List<String>) =
        st.views.filter { v -> v.at.take(10) in dates && (if (v.type == "store") v.targetId == c.id else ps.any { it.id == v.targetId }) }
    fun List<View>.staySec() = filter { it.dwellMs > 0 }.let { l -> if (l.isEmpty()) 0.0 else cents(l.sumOf { it.dwellMs } / 1000.0 / l.size) }
    fun List<View>.heat() = cents(size + sumOf { it.dwellMs } / 60_000.0)

    return mapOf(
        "merchantDashboard" to { s, b ->
            val mine = stores(s, b.strOrNull("storeId"))
            val dates = range(b.optInt("days", 7), b.strOrNull("from"), b.strOrNull("to"))
            val all = orders(mine)
            val inRange = all.filter { it.second.day() in dates }
            val paid = inRange.filter { it.second.status in SOLD }
            val today = all.filter { it.second.status in SOLD && it.second.day() == fmt.format(Date()) }
            val ps = mine.associateWith { products(s, it) }
            val viewsOf = mine.associateWith { views(it, ps.getValue(it), dates) }
            val seen = viewsOf.values.flatten()
            MerchantDashboard(
                days = dates.size, storeNames = mine.map { it.name },
                todayGmv = today.gmv(), todayOrders = today.size,
                pendingShip = all.count { it.second.status == "paid" },
                rangeFrom = dates.first(), rangeTo = dates.last(),
                rangeGmv = paid.gmv(), rangeOrders = paid.size, uniqueBuyers = paid.map { it.first }.distinct().size,
                avgOrder = paid.avg(),
                statusCounts = listOf("paid", "shipped", "completed", "cancelled").associateWith { k -> inRange.count { it.second.status == k } },
                trend = dates.map { d -> paid.filter { it.second.day() == d }.let {
                    DashboardDay(d, it.gmv(), it.size, seen.count { v -> v.at.startsWith(d) }) } },
                lowStock = ps.values.flatten().filter { it.stock <= LOW_STOCK }.sortedBy { it.stock }.map { DashboardStock(it.title, "", it.stock) },
                trafficViews = seen.size, uniqueVisitors = seen.map { it.visitor }.distinct().size,
                avgStaySec = seen.staySec(), heatScore = seen.heat(),
                heatProducts = ps.values.flatten().map { p -> p to seen.filter { it.type == "product" && it.targetId == p.id } }
                    .filter { it.second.isNotEmpty() }.map { (p, l) -> DashboardHeat(p.id, p.title, l.size, l.staySec(), l.heat()) }
                    .sortedByDescending { it.heat },
                stores = mine.map { c ->
                    val l = paid.filter { it.second.storeName == c.name }
                    val v = viewsOf.getValue(c)
                    DashboardStore(c.id, c.name, l.gmv(), l.size, l.map { it.first }.distinct().size, l.avg(),
                        v.size, v.map { it.visitor }.distinct().size, v.staySec(), v.heat())
                },
            )
        },
        "exportDashboard" to { s, b ->
            val mine = stores(s, b.strOrNull("storeId"))
            val dates = range(7, b.strOrNull("from"), b.strOrNull("to"))
            val paid = orders(mine).filter { it.second.status in SOLD && it.second.day() in dates }
            val sb = StringBuilder("\uFEFF日期,店铺,GMV,订单数,浏览量,平均停留(秒),热度\n")
            val ps = mine.associateWith { products(s, it) }
            for (d in dates) for (c in mine) {
                val l = paid.filter { it.second.day() == d && it.second.storeName == c.name }
                val v = views(c, ps.getValue(c), listOf(d))
                if (l.isNotEmpty() || v.isNotEmpty()) sb.append("$d,${c.name},${l.gmv()},${l.size},${v.size},${v.staySec()},${v.heat()}\n")
            }
            CsvExport("quarelix-dashboard-${System.currentTimeMillis()}.csv", sb.toString())
        },
    )
}

/** Order states that count as sold (turnover): the dashboard's and the admin figures'. */
internal val SOLD = setOf("paid", "shipped", "completed")

/** Products with this much stock or less are listed as low on the dashboard. */
const val LOW_STOCK = 10
