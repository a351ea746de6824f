// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AdminApplication
import com.quarelix.data.AdminMerchantDetail
import com.quarelix.data.AdminMerchantItem
import com.quarelix.data.AdminProduct
import com.quarelix.data.AdminRefundItem
import com.quarelix.data.AdminUserDetail
import com.quarelix.data.AdminUserItem
import com.quarelix.data.AdminWithdrawItem
import com.quarelix.data.ApiException
import com.quarelix.data.NoticeItem
import com.quarelix.data.Catalog
import com.quarelix.data.JsonMapper
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The admin side of the stand-in: the admin console's REST paths (`/api/admin/...`, AdminApi) and
 * the shared state they and the in-app admin calls read and write: console accounts, invites,
 * console tokens, the shop users' status, stores and the review queues.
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
internal class StoreRow(val id: String, val name: String, val owner: String, val phone: String, var status: String = "open",
                        val warnings: MutableList<String> = mutableListOf())
internal class AppRow(val id: String, val phone: String, val nickname: String, val storeName: String, val contact: String,
                      val reason: String, var status: String = "pending", var rejectReason: String = "")
internal class QueueRow(val id: String, val title: String, val sub: String, var status: String = "pending", var reason: String = "")

/** What the admin handlers keep, created once per stand-in inside [adminHandlers]. */
internal class AdminBook(val st: StandInState) {
    val accounts = mutableMapOf(BOOT_USER to ConsoleAccount(BOOT_USER, "管理员", BOOT_PASSWORD, BOOT_KEY, "super"))
    val invites = mutableMapOf<String, String>()            // code -> role
    val consoleTokens = mutableMapOf<String, String>()      // token -> username
    val userStatus = mutableMapOf<String, Pair<String, String>>()  // user id -> (status, reason)
    val stores = Catalog.stores.map { StoreRow(it.id, it.name, "", "") }.toMutableList()
    val applications = mutableListOf<AppRow>()
    val products = mutableListOf<QueueRow>()    // 待审核商品
    val licenses = mutableListOf<QueueRow>()    // 待审核食品证照
    val refunds = mutableListOf<QueueRow>()     // 退款申请 (title = orderNo, sub = phone)
    val withdrawals = mutableListOf<QueueRow>() // 提现申请 (title = nickname, sub = phone)
    val amounts = mutableMapOf<String, Double>()  // refund / withdrawal id -> amount

    fun sessions() = st.users.values.toList()
    fun userOf(s: Session) = runBlocking { s.api.me() }
    fun sessionById(id: String) = sessions().firstOrNull { userOf(it).id == id } ?: throw ApiException("NOT_FOUND", "用户不存在")
    fun statusOf(id: String) = userStatus[id]?.first ?: "active"
    fun store(id: String) = stores.firstOrNull { it.id == id } ?: throw ApiException("NOT_FOUND", "店铺不存在")
    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

    fun setUserStatus(id: String, status: String, reason: String) {
        sessionById(id)
        if (status != "active" && status != "banned") throw ApiException("STATUS_INVALID", "状态不合法")
        userStatus[id] = status to reason
    }
    fun logoutUser(id: String) { val s = sessionById(id); st.tokens.values.removeAll { it === s } }
    fun deleteUser(id: String) {
        val s = sessionById(id)
        st.tokens.values.removeAll { it === s }
        st.users.values.removeAll { it === s }
        userStatus.remove(id)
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
    fun reviewApplication(id: String, approve: Boolean, reason: String) {
        val a = applications.firstOrNull { it.id == id } ?: throw ApiException("NOT_FOUND", "申请不存在")
        a.status = if (approve) "approved" else "rejected"
        a.rejectReason = if (approve) "" else reason
        if (approve) stores += StoreRow(newId("st_"), a.storeName, a.nickname, a.phone)
    }
    fun review(list: MutableList<QueueRow>, id: String, approve: Boolean, reason: String = "") {
        val r = list.firstOrNull { it.id == id } ?: throw ApiException("NOT_FOUND", "内容不存在")
        r.status = if (approve) "approved" else "rejected"
        r.reason = reason
    }
}

/** The admin handlers: the console's router under [CONSOLE] and the in-app admin calls, over one [AdminBook]. */
fun adminHandlers(st: StandInState): Map<String, Handler> {
    val book = AdminBook(st)
    return mapOf<String, Handler>(CONSOLE to { _, req -> consoleRoute(book, req) }) + merchantApplyHandlers(book) +
        inAppAdminHandlers(book) + withdrawalHandlers(book) + noticeHandlers(book)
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

// ---- In-app admin (CampusApi admin calls): users, merchants, products review, applications ----
internal fun inAppAdminHandlers(book: AdminBook): Map<String, Handler> {
    fun item(s: Session): AdminUserItem {
        val u = book.userOf(s)
        return AdminUserItem(u.id, u.phone, u.nickname, balance = runBlocking { s.api.wallet().balance },
            orderCount = runBlocking { s.api.orders(1000, 0).size }, isAdmin = s.phone in ADMIN_PHONES)
    }
    fun users(q: String) = book.sessions().map(::item).filter { q.isBlank() || q in it.nickname || q in it.phone }
    return mapOf(
        "adminUsers" to admin { b -> users(b.optString("q")) },
        "adminNoticeTargets" to admin { b -> users(b.optString("q")) },
        "adminUserDetail" to admin { b ->
            val s = book.sessionById(b.getString("id"))
            val i = item(s)
            AdminUserDetail(i.id, i.phone, i.nickname, book.statusOf(i.id), i.balance, orderCount = i.orderCount,
                isAdmin = i.isAdmin, storeNames = book.stores.filter { it.phone == i.phone }.map { it.name },
                banReason = book.userStatus[i.id]?.second.orEmpty())
        },
        "adminSetUserStatus" to admin { b -> book.setUserStatus(b.getString("id"), b.getString("status"), b.optString("reason")) },
        "adminDeleteUser" to admin { b ->
            val phone = book.userOf(book.sessionById(b.getString("id"))).phone
            book.deleteUser(b.getString("id"))
            val closed = book.stores.filter { it.phone == phone }
            book.stores.removeAll(closed)
            closed.map { it.name }
        },
        "adminMerchants" to admin { _ ->
            book.stores.map { AdminMerchantItem(it.id, it.name, it.status, it.phone, it.owner, Catalog.products.count { p -> p.store?.id == it.id }) }
        },
        "adminMerchantDetail" to admin { b ->
            val it = book.store(b.getString("id"))
            AdminMerchantDetail(it.id, it.name, it.status, it.owner, it.phone, Catalog.products.count { p -> p.store?.id == it.id })
        },
        "adminPenalty" to admin { b -> book.penalty(b.getString("storeId"), b.getString("type"), b.optString("reason")) },
        "adminDeleteStore" to admin { b ->
            val st = book.store(b.getString("id")); book.stores.remove(st); "已删除店铺「${st.name}」"
        },
        "adminApplications" to admin { _ ->
            book.applications.filter { it.status == "pending" }.map {
                AdminApplication(it.id, it.storeName, it.contact, it.reason, it.phone, it.nickname, it.status)
            }
        },
        "reviewApplication" to admin { b -> book.reviewApplication(b.getString("id"), b.getBoolean("approve"), b.optString("reason")) },
        "adminProducts" to admin { _ ->
            book.products.filter { it.status == "pending" }.map { AdminProduct(it.id, it.title, book.amounts[it.id] ?: 0.0, it.sub) }
        },
        "reviewProduct" to admin { b -> book.review(book.products, b.getString("id"), b.getBoolean("approve")) },
        // A merchant's new product waits in the review queue (the merchant issue writes its own).
        "createProduct" to { s, b ->
            val id = book.newId("p_")
            val store = book.stores.firstOrNull { it.phone == s!!.phone }?.name ?: book.userOf(s!!).nickname
            book.products += QueueRow(id, b.getString("title"), store)
            book.amounts[id] = b.optDouble("price", 0.0)
            id
        },
    )
}

// ---- Withdrawals (a user asks; the admin approves or declines). The account issue writes its own. ----
internal fun withdrawalHandlers(book: AdminBook): Map<String, Handler> = mapOf(
    "withdraw" to { s, b ->
        val u = book.userOf(s!!)
        val id = book.newId("wd_")
        book.withdrawals += QueueRow(id, u.nickname, u.phone)
        book.amounts[id] = b.getDouble("amount")
        Unit
    },
    "adminWithdrawals" to admin { _ ->
        book.withdrawals.filter { it.status == "pending" }.map {
            AdminWithdrawItem(it.id, book.amounts[it.id] ?: 0.0, it.title, it.sub, it.status)
        }
    },
    "adminReviewWithdrawal" to admin { b -> book.review(book.withdrawals, b.getString("id"), b.getBoolean("approve")) },
    "adminRefunds" to admin { _ ->
        book.refunds.filter { it.status == "pending" }.map { AdminRefundItem(it.id, it.title, book.amounts[it.id] ?: 0.0, it.sub, it.status) }
    },
    "adminReviewRefund" to admin { b -> book.review(book.refunds, b.getString("id"), b.getBoolean("approve")) },
)

// ---- Notices (the admin sends; the user reads). The account issue writes its own. ----
internal fun noticeHandlers(book: AdminBook): Map<String, Handler> {
    val notices = mutableMapOf<String, MutableList<NoticeItem>>()  // user id -> notices
    var next = 1
    return mapOf(
        "adminSendNotice" to admin { b ->
            val ids = buildList {
                b.optJSONArray("userIds")?.let { a -> for (i in 0 until a.length()) add(a.getString(i)) }
                b.optString("userId").takeIf { it.isNotBlank() }?.let(::add)
            }.distinct()
            val targets = if (ids.isEmpty()) book.sessions().map { book.userOf(it).id } else ids
            targets.forEach {
                notices.getOrPut(it) { mutableListOf() } += NoticeItem(next++, b.getString("title"), b.getString("content"),
                    java.time.LocalDateTime.now().toString().take(19).replace('T', ' '), broadcast = ids.isEmpty())
            }
            Unit
        },
        "notices" to { s, _ -> notices[book.userOf(s!!).id].orEmpty().reversed() },
        "readNotice" to { s, b ->
            notices[book.userOf(s!!).id]?.replaceAll { if (it.id == b.getInt("id")) it.copy(read = true) else it }
            Unit
        },
    )
}

// ---- Merchant applications (a user applies; the admin reviews). The merchant issue writes its own. ----
internal fun merchantApplyHandlers(book: AdminBook): Map<String, Handler> = mapOf(
    "applyMerchant" to { s, b ->
        val u = book.userOf(s!!)
        book.applications.removeAll { it.phone == s.phone && it.status == "pending" }
        book.applications += AppRow(book.newId("app_"), s.phone, u.nickname, b.getString("storeName"),
            b.optString("contact"), b.optString("reason"))
        Unit
    },
    "merchantApplyStatus" to { s, _ ->
        book.applications.lastOrNull { it.phone == s!!.phone }?.let {
            com.quarelix.data.MerchantApplication(it.status, it.storeName, it.contact, it.reason, it.rejectReason)
        }
    },
)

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
        route == "GET overview" -> overview(book)
        route == "GET users" -> book.sessions().map { userRow(book, it) }.filter {
            val kw = q["q"].orEmpty()
            kw.isEmpty() || (it["nickname"] as String).contains(kw) || (it["phone"] as String).contains(kw)
        }
        p.size == 3 && method == "POST" && p[0] == "users" && p[2] == "status" ->
            book.setUserStatus(id, b.getString("status"), b.optString("reason"))
        p.size == 3 && method == "POST" && p[0] == "users" && p[2] == "logout" -> book.logoutUser(id)
        p.size == 2 && method == "DELETE" && p[0] == "users" -> book.deleteUser(id)
        route == "GET merchants" -> book.stores.map { s ->
            mapOf("id" to s.id, "name" to s.name, "nickname" to s.owner, "phone" to s.phone, "status" to s.status,
                "products" to Catalog.products.count { it.store?.id == s.id }, "orders" to 0)
        }
        p.size == 3 && method == "POST" && p[0] == "stores" && p[2] == "penalty" ->
            book.penalty(id, b.getString("type"), b.optString("reason"))
        p.size == 2 && method == "DELETE" && p[0] == "stores" -> {
            val s = book.store(id)
            if (b.optString("confirmName") != s.name) throw ApiException("CONFIRM_MISMATCH", "店名不一致")
            book.stores.remove(s); Unit
        }
        route == "GET orders" -> book.sessions().flatMap { s ->
            val u = book.userOf(s)
            runBlocking { s.api.orders(1000, 0) }.map {
                mapOf("id" to it.id, "orderNo" to it.orderNo, "nickname" to u.nickname, "phone" to u.phone,
                    "payAmount" to it.payAmount, "status" to it.status, "createdAt" to it.createdAt)
            }
        }
        route == "GET refunds" -> book.refunds.filter { it.status == "pending" }.map {
            mapOf("id" to it.id, "orderNo" to it.title, "phone" to it.sub, "amount" to (book.amounts[it.id] ?: 0.0))
        }
        route == "GET withdrawals" -> book.withdrawals.filter { it.status == "pending" }.map {
            mapOf("id" to it.id, "nickname" to it.title, "phone" to it.sub, "amount" to (book.amounts[it.id] ?: 0.0))
        }
        route == "GET applications" -> book.applications.filter { it.status == "pending" }.map {
            mapOf("id" to it.id, "storeName" to it.storeName, "reason" to it.reason, "nickname" to it.nickname)
        }
        route == "GET products" -> book.products.filter { it.status == "pending" }.map {
            mapOf("id" to it.id, "title" to it.title, "nickname" to it.sub)
        }
        route == "GET food-licenses" -> book.licenses.filter { it.status == "pending" }.map {
            mapOf("id" to it.id, "storeName" to it.title, "nickname" to it.sub)
        }
        p.size == 3 && method == "POST" && p[2] == "review" -> {
            val approve = b.getBoolean("approve")
            when (p[0]) {
                "applications" -> book.reviewApplication(id, approve, "")
                "products" -> book.review(book.products, id, approve)
                "food-licenses" -> book.review(book.licenses, id, approve)
                "refunds" -> book.review(book.refunds, id, approve)
                "withdrawals" -> book.review(book.withdrawals, id, approve)
                else -> throw ApiException("NOT_FOUND", "接口不存在")
            }
        }
        else -> throw ApiException("NOT_FOUND", "接口不存在")
    }
}

private fun newKey() = UUID.randomUUID().toString().replace("-", "").take(16)

private fun userRow(book: AdminBook, s: Session): Map<String, Any> {
    val u = book.userOf(s)
    return mapOf("id" to u.id, "nickname" to u.nickname, "phone" to u.phone,
        "balance" to runBlocking { s.api.wallet().balance }, "orderCount" to runBlocking { s.api.orders(1000, 0).size },
        "status" to book.statusOf(u.id))
}

private fun overview(book: AdminBook): Map<String, Any> {
    val orders = book.sessions().flatMap { runBlocking { it.api.orders(1000, 0) } }
    return mapOf(
        "today" to mapOf("gmv" to orders.sumOf { it.payAmount }, "orders" to orders.size, "users" to book.sessions().size),
        "queues" to mapOf("applications" to book.applications.count { it.status == "pending" },
            "products" to book.products.count { it.status == "pending" },
            "licenses" to book.licenses.count { it.status == "pending" },
            "refunds" to book.refunds.count { it.status == "pending" },
            "withdrawals" to book.withdrawals.count { it.status == "pending" }),
        "trend" to emptyList<Any>(), "topStores" to emptyList<Any>(),
        "recentOrders" to orders.take(10).map { mapOf("orderNo" to it.orderNo, "payAmount" to it.payAmount, "status" to it.status) },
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
