/*
 * Holds the app's session, navigation stack and badge counts as Compose state, and routes every
 * backend call through `api`, which picks the local `DemoApi` or a fresh `HttpApi`. Login,
 * registration and WeChat login all store the token in SharedPreferences and turn demo mode off,
 * so the next launch's init takes the token path. Screens call the public methods, which launch
 * coroutines in `viewModelScope` and report results through `toast`. Navigation is a tab index
 * plus a list of screens stacked on top of it. Notice polling keeps a per-user "last seen" id in
 * the same preferences.
 */
package com.quarelix

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quarelix.data.CampusApi
import com.quarelix.data.DemoApi
import com.quarelix.data.HttpApi
import com.quarelix.data.KeyValueStore
import com.quarelix.data.User
import com.quarelix.notify.NoticeNotifier
import com.quarelix.ui.BASES
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Minimal navigation + state via plain screens held here.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This one store holds the token, demo flag, base_url, analytics visitor id and the per-user
     * notice ids.
     */
    private val prefs = app.getSharedPreferences("quarelix", Context.MODE_PRIVATE)

    var token by mutableStateOf<String?>(prefs.getString("token", null)); private set
    var user by mutableStateOf<User?>(null); private set
    var demo by mutableStateOf(prefs.getBoolean("demo", false)); private set
    /** 服务器地址（设置项，prefs base_url）。 */
    var baseUrl by mutableStateOf(prefs.getString("base_url", null) ?: "https://api.shop.example"); private set
    /**
     * Starts true only when a saved token exists; init sets it to false once the profile load
     * ends.
     */
    var booting by mutableStateOf(token != null); private set

    var tab by mutableStateOf(0)
    /** 分类 tab 选中的分类 id（首页分类宫格点按时设为该分类）。 */
    var category by mutableStateOf<String?>(null)
    var stack by mutableStateOf<List<Screen>>(emptyList()); private set
    var toast by mutableStateOf<String?>(null)
    /** 未读通知数。 */
    var unread by mutableStateOf(0)

    /** 微信登录后未绑定手机号时为 true。 */
    var needPhoneBind by mutableStateOf(false)
        private set

    /** 后端可达性（由 HttpApi 的网络状态回调更新）。 */
    var offline by mutableStateOf(false)

    /** 购物车商品总件数（角标用）。 */
    var cartCount by mutableStateOf(0)
        private set

    /**
     * Lets DemoApi keep its data in the same preferences file; writes use apply, so they reach
     * disk asynchronously.
     */
    private val kv = object : KeyValueStore {
        override fun getString(key: String): String? = prefs.getString(key, null)
        override fun putString(key: String, value: String) {
            prefs.edit().putString(key, value).apply()
        }
    }

    // demo api keeps its data in local prefs
    private var demoApi: DemoApi = DemoApi(null, kv)

    /**
     * Runs after the properties declared above it, which `api` reads, but before
     * `analyticsVisitor` below is initialized, so that value must not be used here.
     */
    init {
        BASES = listOf(baseUrl)
        if (demo) {
            viewModelScope.launch {
                user = try { demoApi.me() } catch (_: Throwable) { null }
                booting = false
            }
        } else if (token != null) {
            viewModelScope.launch {
                // A failed profile load is treated as a stale token: it is dropped from memory and
                // prefs, so `loggedIn` becomes false unless demo is on.
                try { user = api.me() } catch (_: Throwable) { token = null; prefs.edit().remove("token").apply() }
                booting = false
            }
        } else {
            booting = false
        }
    }

    // ---- 访客 ID（分析按访客去重）----
    private val analyticsVisitor: String = prefs.getString("analytics_visitor", null) ?: run {
        // Created once and stored, so later launches report the same visitor id.
        val v = UUID.randomUUID().toString(); prefs.edit().putString("analytics_visitor", v).apply(); v
    }

    /**
     * Outside demo mode, each read builds a new HttpApi from the current baseUrl and token, so
     * changes to either apply to the next call; each instance's network callback updates
     * `offline`.
     */
    val api: CampusApi get() = if (demo) demoApi else HttpApi(baseUrl, token).also { api ->
        api.setOnNetworkState { ok -> offline = !ok }
    }

    /** 保存服务器地址；管理控制台（AdminApi.BASES）跟随同一地址。 */
    fun saveBaseUrl(url: String) {
        baseUrl = url.trim().trimEnd('/')
        prefs.edit().putString("base_url", baseUrl).apply()
        BASES = listOf(baseUrl)
    }

    /**
     * Demo mode counts as logged in even without a token.
     */
    val loggedIn: Boolean get() = demo || token != null

    fun show(msg: String) {
        toast = msg
    }

    /**
     * The callback gets null when tracking fails; the id is meant to be passed to analyticsEnd.
     */
    fun analyticsStart(type: String, id: String, onId: (String?) -> Unit) {
        viewModelScope.launch {
            val eventId = try { api.trackView(type, id, analyticsVisitor) } catch (_: Throwable) { null }
            onId(eventId)
        }
    }

    fun analyticsEnd(eventId: String?, startedAt: Long) {
        if (eventId.isNullOrBlank()) return
        // Clamped to 0..1,800,000 ms: a start 45 minutes ago records 1,800,000, and a start time
        // in the future records 0.
        val dwellMs = (System.currentTimeMillis() - startedAt).coerceIn(0L, 30 * 60 * 1000L)
        viewModelScope.launch {
            try { api.trackDwell(eventId, dwellMs) } catch (_: Throwable) {}
        }
    }

    /** 注册：成功即登录（与 login 同一套 token 落地流程）。 */
    fun register(phone: String, nickname: String, code: String): Job =
        viewModelScope.launch {
            try {
                val r = api.register(phone, nickname, code)
                token = r.token; user = r.user; demo = false
                // Persisting demo=false together with the token makes the next launch restore this
                // account and not the demo session.
                prefs.edit().putString("token", r.token).putBoolean("demo", false).apply()
                show("注册成功，欢迎加入明德校园购")
            } catch (e: Exception) { show(e.message ?: "注册失败") }
        }

    fun sendCode(phone: String, onDevCode: (String?) -> Unit): Job =
        viewModelScope.launch {
            try {
                val c = api.sendCode(phone); onDevCode(c)
                show(if (c != null) "验证码：$c（内测直接填入）" else "验证码已发送")
            } catch (e: Exception) { show(e.message ?: "发送失败") }
        }

    /** 微信登录：拿 code 换 token；未绑定手机号则置位 needPhoneBind。 */
    fun loginWithWeChat(code: String): Job =
        viewModelScope.launch {
            try {
                val r = api.wechatLogin(code)
                token = r.token; user = r.user; demo = false
                prefs.edit().putString("token", r.token).putBoolean("demo", false).apply()
                // Set only after the token is saved, so the bind dialog can call bindPhone as a
                // logged-in user.
                needPhoneBind = r.needPhone
                show(if (r.isNew) "微信注册成功，欢迎加入明德校园购" else "微信登录成功")
            } catch (e: Exception) { show(e.message ?: "微信登录失败") }
        }

    /** 微信登录新用户绑定手机号。 */
    fun bindPhone(phone: String, code: String): Job =
        viewModelScope.launch {
            try {
                user = api.bindPhone(phone, code)
                needPhoneBind = false
                show("手机号绑定成功")
            } catch (e: Exception) { show(e.message ?: "绑定失败") }
        }

    fun skipPhoneBind() { needPhoneBind = false }

    /** 「账号安全」：再次打开绑定手机号弹窗（微信登录时选了稍后）。 */
    fun openPhoneBind() { needPhoneBind = true }

    fun login(phone: String, code: String): Job =
        viewModelScope.launch {
            try {
                val r = api.login(phone, code)
                token = r.token; user = r.user; demo = false
                prefs.edit().putString("token", r.token).putBoolean("demo", false).apply()
                show("欢迎回来")
            } catch (e: Exception) { show(e.message ?: "登录失败") }
        }

    fun enterDemo() {
        demo = true
        // Seeds the demo backend with the current user if there is one, otherwise with a built-in
        // profile, then reloads the user from it.
        demoApi = DemoApi(user ?: User("u_demo", "13800000000", "校园体验官", null, false, false, 0.0), kv)
        prefs.edit().putBoolean("demo", true).apply()
        viewModelScope.launch { user = try { demoApi.me() } catch (_: Throwable) { null } }
        show("已进入演示模式（数据仅存本机）")
    }

    fun logout() {
        // Clears session state and the saved token and demo flag; the analytics visitor id and the
        // stored notice ids are kept.
        token = null; user = null; demo = false; needPhoneBind = false; cartCount = 0; unread = 0
        prefs.edit().remove("token").putBoolean("demo", false).apply()
        stack = emptyList(); tab = 0
    }

    fun verifyStudent(examNo: String, realName: String, dorm: String): Job =
        viewModelScope.launch {
            // Pops only on success, closing the screen that started verification.
            try { user = api.verifyStudent(examNo, realName, dorm); show("学生身份认证成功"); pop() }
            catch (e: Exception) { show(e.message ?: "认证失败") }
        }

    fun refreshMe(): Job =
        viewModelScope.launch {
            try { user = api.me() } catch (_: Throwable) {}
        }

    fun refreshUnread(): Job =
        viewModelScope.launch {
            // A failed request shows 0 unread, not the old count.
            unread = try { api.unreadCount() } catch (_: Throwable) { 0 }
        }

    /**
     * 刷新购物车商品总件数（角标用）。
     * 演示模式也统计 DemoApi 的本地购物车。
     */
    fun refreshCartCount(): Job =
        viewModelScope.launch {
            // Example: two groups with item quantities 2 and 3 give 5; on failure the previous
            // count is kept.
            cartCount = try { api.cart().sumOf { it.items.sumOf { it.qty } } } catch (_: Throwable) { cartCount }
        }

    /** 加入购物车（加完刷新角标 + 提示）。 */
    fun addToCart(skuId: String, qty: Int): Job =
        viewModelScope.launch {
            // The badge refresh runs only after the add succeeds.
            try { api.addCart(skuId, qty); show("已加入购物车"); refreshCartCount() }
            catch (e: Exception) { show(e.message ?: "加入购物车失败") }
        }

    /** 购物车改数量 / 勾选（传 null 表示该项不改）。 */
    fun updateCart(cartId: String, qty: Int?, selected: Boolean?, onDone: () -> Unit = {}): Job =
        viewModelScope.launch {
            // Errors are ignored, but onDone still runs so the caller can reload the cart.
            try { api.updateCart(cartId, qty, selected) } catch (_: Throwable) {}
            onDone()
        }

    /** 购物车删行 + 刷新角标。 */
    fun removeCart(cartId: String, onDone: () -> Unit = {}): Job =
        viewModelScope.launch {
            try { api.removeCart(cartId) } catch (_: Throwable) {}
            // refreshCartCount starts its own coroutine that is not awaited, so onDone may run
            // before the badge updates.
            refreshCartCount(); onDone()
        }

    /** 切换 tab 同时重置返回栈。 */
    fun goTab(i: Int) { tab = i; stack = emptyList() }

    /** 进入某个详情/结算/钱包等叠加页。 */
    fun push(s: Screen) { stack = stack + s }

    /** 返回上一层（栈空则停在当前 tab 根）。 */
    fun pop() { stack = stack.dropLast(1) }

    /** 重置到首页 tab 根。 */
    fun resetToHome() { stack = emptyList(); tab = 0 }

    /**
     * 「测试连接」：用当前地址临时探活，结果交给回调。
     */
    fun testConnection(onResult: (Boolean) -> Unit): Job =
        viewModelScope.launch {
            // Always probes through HttpApi, even in demo mode; no network-state callback is set,
            // so `offline` is not changed.
            onResult(HttpApi(baseUrl, token).health())
        }

    /** 钱包充值，成功后刷新用户信息。 */
    fun topup(amount: Double): Job =
        viewModelScope.launch {
            try { api.topup(amount); show("充值成功（演示）"); refreshMe() }
            catch (e: Exception) { show(e.message ?: "充值失败") }
        }

    // ---- 站内通知：有新通知时发一条系统通知并提示 ----
    // 用 SharedPreferences 按用户记下已处理到的最新通知 id。

    fun refreshNotices(): Job = viewModelScope.launch {
        // On a fetch failure the stored id stays as it was.
        val list = try { api.notices() } catch (_: Throwable) { return@launch }
        val uid = user?.id ?: "guest"
        val key = "last_notice_id_$uid"
        // 首次（无记录）只标基线，不把历史公告当"刚到"全推一遍。
        if (list.isEmpty()) {
            // A baseline of 0 means every notice that arrives later counts as new.
            if (prefs.getInt(key, -1) < 0) prefs.edit().putInt(key, 0).apply()
            return@launch
        }
        val lastSeen = prefs.getInt(key, -1)
        val maxId = list.maxOf { it.id }
        // A non-empty list seen for the first time only sets the baseline at its highest id, with
        // no notification.
        if (lastSeen < 0) { prefs.edit().putInt(key, maxId).apply(); return@launch }
        val fresh = list.filter { it.id > lastSeen }
        if (fresh.isNotEmpty()) {
            // Only one system notification is posted, for the first fresh item in list order.
            // Example: lastSeen 5 and ids [7, 6, 3] give fresh [7, 6]; item 7 gets notification id
            // 2007.
            val item = fresh.first()
            NoticeNotifier.show(
                getApplication(),
                (item.id % 1000) + 2000,
                "明德校园购 · ${item.title}",
                item.content.ifBlank { "你有一条新通知" },
            )
            show("新通知：${item.title}")
        }
        // Advances to the highest id even when several were fresh, so the others are never
        // notified.
        if (maxId > lastSeen) prefs.edit().putInt(key, maxId).apply()
    }
}
