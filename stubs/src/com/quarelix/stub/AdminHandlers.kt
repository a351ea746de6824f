// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AdminApplication
import com.quarelix.data.AdminAuditItem
import com.quarelix.data.AdminFoodLicense
import com.quarelix.data.AdminMerchantDetail
import com.quarelix.data.AdminMerchantItem
import com.quarelix.data.AdminOrderDetail
import com.quarelix.data.AdminOrderItem
import com.quarelix.data.AdminProduct
import com.quarelix.data.AdminRefundItem
import com.quarelix.data.AdminSummary
import com.quarelix.data.AdminUserDetail
import com.quarelix.data.AdminUserItem
import com.quarelix.data.AdminWithdrawItem
import com.quarelix.data.ApiException
import com.quarelix.data.JsonMapper
import com.quarelix.data.Order
import com.quarelix.data.User
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The admin side of the stand-in: the admin console's REST paths (`/api/admin/...`, AdminApi) and
 * the state they and the in-app admin calls share: console accounts, invites, console tokens, the
 * shop users' status and the stores' status. The queues (applications, products, licences, refunds,
 * withdrawals) belong to the handlers of their topic; the console reads and reviews them through the
 * registry's calls, as the app does.
 *
 * Console bootstrap account (tests and local runs; printed at start): [BOOT_USER] / [BOOT_PASSWORD]
 * with login key [BOOT_KEY]. Further accounts register with an invite made by a signed-in console.
 */
const val BOOT_USER = "root"
const val BOOT_PASSWORD = "root1234"
const val BOOT_KEY = "standin-boot-key"

/** The handler-registry key under which the console's router sits (reached only through [consoleRequest]). */
const val CONSOLE = "admin/"

internal class ConsoleAccount(var username: String, val displayName: String, var password: String, var key: String, val role: String)
internal class StoreRow(val id: String, val name: String, var status: String = "open",
                        val warnings: MutableList<String> = mutableListOf())

/** What the admin handlers keep, created once per stand-in inside [adminHandlers]; [registry] answers the other calls. */
internal class AdminBook(val st: StandInState, val registry: () -> Map<String, Handler>) {
    val accounts = mutableMapOf(BOOT_USER to ConsoleAccount(BOOT_USER, "管理员", BOOT_PASSWORD, BOOT_KEY, "super"))
    val invites = mutableMapOf<String, String>()            // code -> role
    val consoleTokens = mutableMapOf<String, String>()      // token -> username
    val userStatus = st.userStatus                          // user id -> (status, reason)
    val stores = st.stores

    fun sessions() = st.users.values.toList()
    fun userOf(s: Session) = runBlocking { s.api.me() }
    fun sessionById(id: String) = sessions().firstOrNull { userOf(it).id == id } ?: throw ApiException("NOT_FOUND", "用户不存在")
    fun statusOf(id: String) = userStatus[id]?.first ?: "active"
    fun store(id: String) = stores.firstOrNull { it.id == id } ?: throw ApiException("NOT_FOUND", "店铺不存在")
    fun phoneOf(r: StoreRow) = st.owners[r.id].orEmpty()
    fun ownerOf(r: StoreRow) = st.users[phoneOf(r)]?.let { userOf(it).nickname }.orEmpty()
    fun userItem(s: Session): AdminUserItem {
        val u = userOf(s)
        return AdminUserItem(u.id, u.phone, u.nickname, balance = runBlocking { s.api.wallet().balance },
            orderCount = runBlocking { s.api.orders(1000, 0).size }, isAdmin = s.phone in ADMIN_PHONES)
    }
    fun users(q: String) = sessions().map(::userItem).filter { q.isBlank() || q in it.nickname || q in it.phone }
    /** Every buyer's orders as the buyer's own `orders` call shows them (refund state included), newest first, each with its buyer. */
    fun orders(): List<Pair<User, Order>> = sessions().flatMap { s ->
        val u = userOf(s)
        (registry().getValue("orders")(s, JSONObject().put("limit", 1000).put("offset", 0)) as List<*>).filterIsInstance<Order>().map { u to it }
    }.sortedByDescending { it.second.createdAt }
    fun merchantItem(r: StoreRow) =
        AdminMerchantItem(r.id, r.name, r.status, phoneOf(r), ownerOf(r), productCount(st, r.id),
            storeOrders(st, r.id).size)

    /** A registry call made on the console's behalf. */
    fun call(name: String, body: JSONObject = JSONObject()): Any? = registry().getValue(name)(null, body)
    /** A review queue (each queue call lists its pending rows), its items of type [T]. */
    inline fun <reified T> queue(name: String) = (call(name) as List<*>).filterIsInstance<T>()

    fun setUserStatus(id: String, status: String, reason: String) {
        sessionById(id)
        if (status != "active" && status != "banned") throw ApiException("STATUS_INVALID", "状态不合法")
        userStatus[id] = status to reason
    }
    fun logoutUser(id: String) { val s = sessionById(id); st.tokens.values.removeAll { it === s } }
    fun deleteUser(id: String): Session {
        val s = sessionById(id)
        st.tokens.values.removeAll { it === s }
        st.users.values.removeAll { it === s }
        userStatus.remove(id)
        return s
    }
    fun penalty(id: String, type: String, reason: String) {
        val s = store(id)
        when (type) {
            "warn" -> s.warnings += reason
            "suspend" -> s.status = "paused"
            "ban" -> s.status = "banned"
            "resume" -> s.status = "open"
            else -> throw ApiException("TYPE_INVALID", "处罚类型不合法")
        }
    }
}

/** The admin handlers: the console's router under [CONSOLE] and the in-app admin calls, over one [AdminBook]. */
fun adminHandlers(st: StandInState, registry: () -> Map<String, Handler>): Map<String, Handler> {
    val book = AdminBook(st, registry)
    return mapOf<String, Handler>(CONSOLE to { _, req -> consoleRoute(book, req) }) + inAppAdminHandlers(book)
}

/**
 * Shop users the stand-in marks admin (`User.isAdmin`, set when the user is made): a fixed development phone, for
 * tests and local runs. Sign in with it to reach 平台管理.
 */
val ADMIN_PHONES = setOf("13800000000")

private fun requireAdmin(s: Session?) {
    if (s == null || s.phone !in ADMIN_PHONES) throw ApiException("FORBIDDEN", "无管理权限")
}

/** Runs [f] for an admin caller only. */
private fun admin(f: (JSONObject) -> Any?): Handler = { s, b -> requireAdmin(s); f(b) }

/** The admin actions the audit log records (call -> target type), when they succeed. */
private val AUDITED = mapOf(
    "reviewApplication" to "application", "reviewProduct" to "product", "reviewFoodLicense" to "license",
    "adminSetReviewStatus" to "review", "adminSetUserStatus" to "user", "adminPenalty" to "store",
    "adminDeleteUser" to "user", "adminDeleteStore" to "store", "adminSendNotice" to "notice",
    "adminReviewRefund" to "refund", "adminReviewWithdrawal" to "withdrawal",
)

/** The dispatcher's and the console's hook: a successful admin action [name] with its arguments goes on the audit log, newest first. */
fun recordAudit(st: StandInState, name: String, body: JSONObject) {
    val type = AUDITED[name] ?: return
    st.audit.add(0, AdminAuditItem(st.audit.size + 1, name, type, body.toString(), stamp()))
}

// ---- In-app admin (CampusApi admin calls): users, merchants, orders, summary and audit ----
internal fun inAppAdminHandlers(book: AdminBook): Map<String, Handler> {
    return mapOf(
        "adminSummary" to admin { _ ->
            val orders = book.orders().map { it.second }
            AdminSummary(book.sessions().size, book.stores.size, book.queue<AdminApplication>("adminApplications").size,
                book.queue<AdminProduct>("adminProducts").size, orders.size,
                cents(orders.filter { it.status in SOLD }.sumOf { it.payAmount }))
        },
        "adminOrders" to admin { b ->
            val status = b.optString("status", "all")
            book.orders().filter { status == "all" || it.second.status == status }
                .drop(b.optInt("offset", 0)).take(b.optInt("limit", 100))
                .map { (u, o) -> AdminOrderItem(o.id, o.orderNo, o.status, o.payAmount, u.nickname, o.createdAt) }
        },
        "adminOrderDetail" to admin { b ->
            val (u, o) = book.orders().firstOrNull { it.second.id == b.getString("id") } ?: throw ApiException("NOT_FOUND", "订单不存在")
            AdminOrderDetail(o.id, o.orderNo, o.status, o.payAmount, o.goodsAmount, o.deliveryFee,
                cents(o.goodsAmount + o.deliveryFee - o.payAmount), o.deliveryMethod, u.nickname, u.phone, o.remark, o.createdAt,
                o.address?.let { "${it.name} ${it.phone} ${it.detail}" }.orEmpty(),
                o.stores.flatMap { so -> so.items.map { "${it.title} ${it.skuName} x${it.qty}" } }, o.refundStatus)
        },
        "adminAudit" to admin { b -> book.st.audit.drop(b.optInt("offset", 0)).take(b.optInt("limit", 200)) },
        "adminUsers" to admin { b -> book.users(b.optString("q")) },
        "adminNoticeTargets" to admin { b -> book.users(b.optString("q")) },
        "adminUserDetail" to admin { b ->
            val i = book.userItem(book.sessionById(b.getString("id")))
            AdminUserDetail(i.id, i.phone, i.nickname, book.statusOf(i.id), i.balance, orderCount = i.orderCount,
                isAdmin = i.isAdmin, storeNames = book.stores.filter { book.phoneOf(it) == i.phone }.map { it.name },
                banReason = book.userStatus[i.id]?.second.orEmpty())
        },
        "adminSetUserStatus" to admin { b -> book.setUserStatus(b.getString("id"), b.getString("status"), b.optString("reason")) },
        "adminDeleteUser" to admin { b ->
            val phone = book.deleteUser(b.getString("id")).phone
            val closed = book.stores.filter { book.phoneOf(it) == phone }
            book.stores.removeAll(closed)
            closed.map { it.name }
        },
        "adminMerchants" to admin { _ ->
            book.stores.map(book::merchantItem)
        },
        "adminMerchantDetail" to admin { b ->
            val it = book.merchantItem(book.store(b.getString("id")))
            AdminMerchantDetail(it.id, it.name, it.status, it.nickname, it.phone, it.products)
        },
        "adminPenalty" to admin { b -> book.penalty(b.getString("storeId"), b.getString("type"), b.optString("reason")) },
        "adminDeleteStore" to admin { b ->
            val st = book.store(b.getString("id")); book.stores.remove(st); "已删除店铺「${st.name}」"
        },
    )
}

/** One console request: `{method, path (after /api/admin/), query, token, body}`. */
private fun consoleRoute(book: AdminBook, req: JSONObject): Any? {
    val method = req.getString("method")
    val p = req.getString("path").trimEnd('/').split('/')
    val q = req.getString("query").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val b = req.getJSONObject("body")
    val route = "$method ${p.joinToString("/")}"
    if (route == "POST auth/login") {
        val a = book.accounts[b.optString("username")]
        if (a == null || a.password != b.optString("password")) throw ApiException("LOGIN_FAILED", "用户名或密码错误")
        if (a.key != b.optString("loginKey")) throw ApiException("LOGIN_FAILED", "登录密钥错误")
        return mapOf("token" to UUID.randomUUID().toString().also { book.consoleTokens[it] = a.username })
    }
    if (route == "POST auth/register") {
        val role = book.invites[b.optString("inviteCode")] ?: throw ApiException("INVITE_INVALID", "邀请码无效或已使用")
        val name = b.optString("username").trim()
        if (name.isEmpty() || b.optString("password").length < 6) throw ApiException("BAD_REQUEST", "用户名不能为空，密码至少 6 位")
        if (name in book.accounts) throw ApiException("USERNAME_TAKEN", "用户名已存在")
        book.invites.remove(b.optString("inviteCode"))
        val key = newKey()
        book.accounts[name] = ConsoleAccount(name, b.optString("displayName"), b.optString("password"), key, role)
        return mapOf("permanentKey" to key)
    }
    val me = book.consoleTokens[req.optString("token")]?.let { book.accounts[it] }
        ?: throw ApiException("HTTP_401", "登录已过期")
    val id = p.getOrNull(1).orEmpty()
    // a console action goes on the audit log as the in-app call that does the same, once it succeeded
    fun audited(call: String, result: Any?) = result.also { recordAudit(book.st, call, JSONObject(b.toString()).put("id", id)) }
    return when {
        route == "GET auth/me" -> mapOf("username" to me.username, "role" to me.role, "permanentKey" to me.key)
        route == "POST auth/password" -> {
            if (b.optString("oldPassword") != me.password) throw ApiException("PASSWORD_WRONG", "原密码错误")
            me.password = b.getString("newPassword"); Unit
        }
        route == "POST auth/username" -> {
            val n = b.getString("username").trim()
            if (n.isEmpty() || n in book.accounts) throw ApiException("USERNAME_TAKEN", "用户名已存在")
            book.accounts.remove(me.username); book.accounts[n] = me
            book.consoleTokens.replaceAll { _, u -> if (u == me.username) n else u }
            me.username = n; Unit
        }
        route == "POST auth/key" -> {
            if (b.optString("password") != me.password) throw ApiException("PASSWORD_WRONG", "密码错误")
            me.key = newKey(); mapOf("permanentKey" to me.key)
        }
        route == "POST invites" -> {
            val code = "INV" + (100000 + Random.nextInt(900000))
            book.invites[code] = b.optString("role", "admin"); mapOf("code" to code)
        }
        route == "GET overview" -> overview(book, q["days"]?.toIntOrNull() ?: 7)
        route == "GET users" -> book.users(q["q"].orEmpty()).map {
            mapOf("id" to it.id, "nickname" to it.nickname, "phone" to it.phone, "balance" to it.balance,
                "orderCount" to it.orderCount, "status" to book.statusOf(it.id))
        }
        p.size == 3 && method == "POST" && p[0] == "users" && p[2] == "status" ->
            audited("adminSetUserStatus", book.setUserStatus(id, b.getString("status"), b.optString("reason")))
        p.size == 3 && method == "POST" && p[0] == "users" && p[2] == "logout" -> book.logoutUser(id)
        p.size == 2 && method == "DELETE" && p[0] == "users" -> { book.deleteUser(id); audited("adminDeleteUser", Unit) }
        route == "GET merchants" -> book.stores.map(book::merchantItem).map {
            mapOf("id" to it.id, "name" to it.name, "nickname" to it.nickname, "phone" to it.phone, "status" to it.status,
                "products" to it.products, "orders" to it.orders)
        }
        p.size == 3 && method == "POST" && p[0] == "stores" && p[2] == "penalty" ->
            audited("adminPenalty", book.penalty(id, b.getString("type"), b.optString("reason")))
        p.size == 2 && method == "DELETE" && p[0] == "stores" -> {
            val s = book.store(id)
            if (b.optString("confirmName") != s.name) throw ApiException("CONFIRM_MISMATCH", "店名不一致")
            book.stores.remove(s); audited("adminDeleteStore", Unit)
        }
        route == "GET orders" -> book.orders().map { (u, it) ->
            mapOf("id" to it.id, "orderNo" to it.orderNo, "nickname" to u.nickname, "phone" to u.phone,
                "payAmount" to it.payAmount, "status" to it.status, "createdAt" to it.createdAt)
        }
        route == "GET refunds" -> book.queue<AdminRefundItem>("adminRefunds").map {
            mapOf("id" to it.id, "orderNo" to it.orderNo, "phone" to it.phone, "amount" to it.amount)
        }
        route == "GET withdrawals" -> book.queue<AdminWithdrawItem>("adminWithdrawals").map {
            mapOf("id" to it.id, "nickname" to it.nickname, "phone" to it.phone, "amount" to it.amount)
        }
        route == "GET applications" -> book.queue<AdminApplication>("adminApplications").map {
            mapOf("id" to it.id, "storeName" to it.storeName, "reason" to it.reason, "nickname" to it.nickname)
        }
        route == "GET products" -> book.queue<AdminProduct>("adminProducts").map {
            mapOf("id" to it.id, "title" to it.title, "nickname" to it.storeName)
        }
        route == "GET food-licenses" -> book.queue<AdminFoodLicense>("adminFoodLicenses").map {
            mapOf("id" to it.id, "storeName" to it.storeName, "nickname" to it.nickname)
        }
        p.size == 3 && method == "POST" && p[2] == "review" -> {
            val call = REVIEW_CALLS[p[0]] ?: throw ApiException("NOT_FOUND", "接口不存在")
            audited(call, book.call(call, JSONObject().put("id", id).put("approve", b.getBoolean("approve")).put("reason", b.optString("reason"))))
        }
        else -> throw ApiException("NOT_FOUND", "接口不存在")
    }
}

/** The console's review paths and the calls that review each queue. */
private val REVIEW_CALLS = mapOf("applications" to "reviewApplication", "products" to "reviewProduct",
    "food-licenses" to "reviewFoodLicense", "refunds" to "adminReviewRefund", "withdrawals" to "adminReviewWithdrawal")

private fun newKey() = UUID.randomUUID().toString().replace("-", "").take(16)

/** The console's overview: today's orders, a turnover point per day of the last [days] days, stores by turnover, recent orders. */
private fun overview(book: AdminBook, days: Int): Map<String, Any> {
    val all = book.orders()
    val orders = all.map { it.second }
    val sold = orders.filter { it.status in SOLD }
    val today = LocalDate.now().toString()
    val todays = orders.filter { it.createdAt.startsWith(today) }
    val dates = (days.coerceIn(1, 92) - 1 downTo 0).map { LocalDate.now().minusDays(it.toLong()).toString() }
    return mapOf(
        "today" to mapOf("gmv" to cents(todays.filter { it.status in SOLD }.sumOf { it.payAmount }), "orders" to todays.size,
            "users" to book.sessions().size),
        "queues" to mapOf("applications" to "adminApplications", "products" to "adminProducts",
            "licenses" to "adminFoodLicenses", "refunds" to "adminRefunds", "withdrawals" to "adminWithdrawals",
        ).mapValues { (book.call(it.value) as List<*>).size },
        "trend" to dates.map { d -> mapOf("date" to d, "gmv" to cents(sold.filter { it.createdAt.startsWith(d) }.sumOf { it.payAmount })) },
        "topStores" to sold.flatMap { it.stores }.groupBy { it.storeName }.map { (n, l) -> mapOf("name" to n, "gmv" to cents(l.sumOf { it.payAmount })) }
            .sortedByDescending { it["gmv"] as Double }.take(10),
        "recentOrders" to all.take(10).map { (u, o) ->
            mapOf("orderNo" to o.orderNo, "nickname" to u.nickname, "phone" to u.phone, "payAmount" to o.payAmount, "status" to o.status)
        },
    )
}

/**
 * The hook for `/api/admin/...` (any method): hands the request to the console router and writes
 * `{data}` or `{error:{code,message}}` (401 for a missing or unknown console token).
 */
fun consoleRequest(ex: HttpExchange, route: Handler) {
    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val req = JSONObject().put("method", ex.requestMethod).put("path", ex.requestURI.path.removePrefix("/api/admin/"))
        .put("query", ex.requestURI.rawQuery.orEmpty())
        .put("token", ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty())
        .put("body", if (text.isBlank()) JSONObject() else JSONObject(text))
    val (status, out) = try {
        200 to JSONObject().put("data", JsonMapper.encode(route(null, req)))
    } catch (e: ApiException) {
        val status = when (e.code) { "HTTP_401" -> 401; "NOT_FOUND" -> 404; else -> 400 }
        status to JSONObject().put("error", JSONObject().put("code", e.code).put("message", e.message))
    } catch (e: Exception) {
        400 to JSONObject().put("error", JSONObject().put("code", "BAD_REQUEST").put("message", "参数有误"))
    }
    val bytes = out.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.write(bytes)
}
