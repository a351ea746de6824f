// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.CsvExport
import com.quarelix.data.DashboardDay
import com.quarelix.data.DashboardStore
import com.quarelix.data.MerchantDashboard
import com.quarelix.data.MerchantOrder
import com.quarelix.data.Store
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * The merchant dashboard over every buyer's orders of the owner's stores (the owner's own DemoApi
 * holds only the owner's orders): `merchantDashboard` (the last `days` days up to today, or
 * `from`..`to`, 1..92 days; one store or all the owner's) and `exportDashboard` (one CSV row per
 * day and store). Paid, shipped and completed sub-orders count as sold.
 */
fun dashboardHandlers(st: StandInState): Map<String, Handler> {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val sold = setOf("paid", "shipped", "completed")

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

    return mapOf(
        "merchantDashboard" to { s, b ->
            val mine = stores(s, b.strOrNull("storeId"))
            val dates = range(b.optInt("days", 7), b.strOrNull("from"), b.strOrNull("to"))
            val all = orders(mine)
            val inRange = all.filter { it.second.day() in dates }
            val paid = inRange.filter { it.second.status in sold }
            val today = all.filter { it.second.status in sold && it.second.day() == fmt.format(Date()) }
            MerchantDashboard(
                days = dates.size, storeNames = mine.map { it.name },
                todayGmv = today.gmv(), todayOrders = today.size,
                pendingShip = all.count { it.second.status == "paid" },
                rangeFrom = dates.first(), rangeTo = dates.last(),
                rangeGmv = paid.gmv(), rangeOrders = paid.size, uniqueBuyers = paid.map { it.first }.distinct().size,
                avgOrder = paid.avg(),
                statusCounts = listOf("paid", "shipped", "completed", "cancelled").associateWith { k -> inRange.count { it.second.status == k } },
                trend = dates.map { d -> paid.filter { it.second.day() == d }.let { DashboardDay(d, it.gmv(), it.size) } },
                stores = mine.map { c ->
                    val l = paid.filter { it.second.storeName == c.name }
                    DashboardStore(c.id, c.name, l.gmv(), l.size, l.map { it.first }.distinct().size, l.avg())
                },
            )
        },
        "exportDashboard" to { s, b ->
            val mine = stores(s, b.strOrNull("storeId"))
            val dates = range(7, b.strOrNull("from"), b.strOrNull("to"))
            val paid = orders(mine).filter { it.second.status in sold && it.second.day() in dates }
            val sb = StringBuilder("\uFEFF日期,店铺,GMV,订单数,浏览量,平均停留(秒),热度\n")
            for (d in dates) for (c in mine) {
                val l = paid.filter { it.second.day() == d && it.second.storeName == c.name }
                if (l.isNotEmpty()) sb.append("$d,${c.name},${l.gmv()},${l.size},0,0,0\n")
            }
            CsvExport("quarelix-dashboard-${System.currentTimeMillis()}.csv", sb.toString())
        },
    )
}
