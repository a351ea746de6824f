// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.AuthResult
import com.quarelix.data.DemoApi
import com.quarelix.data.User
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

/** sendCode / login / register: one user and one DemoApi per phone, a new token per sign-in. */
fun authHandlers(st: StandInState): Map<String, Handler> = mapOf(
    "sendCode" to { _, b ->
        // 开发环境直接返回验证码
        "%06d".format(Random.nextInt(1_000_000)).also { st.codes[b.getString("phone")] = it }
    },
    "login" to { _, b -> signIn(st, b.getString("phone"), b.getString("code"), "") },
    "register" to { _, b -> signIn(st, b.getString("phone"), b.getString("code"), b.optString("nickname")) },
)

private fun signIn(st: StandInState, phone: String, code: String, nickname: String): AuthResult {
    if (st.codes[phone] != code) throw ApiException("CODE_INVALID", "验证码错误")
    st.codes.remove(phone)
    val s = st.users.getOrPut(phone) {
        val user = User("u${++st.userSeq}", phone, nickname.ifBlank { "同学${phone.takeLast(4)}" }, isAdmin = phone in ADMIN_PHONES)
        Session(phone, DemoApi(user, store = null).also { it.catalog = { allGoods(st) } })
    }
    refuseBanned(st, s)
    val token = UUID.randomUUID().toString()
    st.tokens[token] = s
    return AuthResult(token, runBlocking { s.api.me() })
}

/** Refuses a user banned in the app or the console: at sign-in and on every call that needs it. */
internal fun refuseBanned(st: StandInState, s: Session) {
    val (status, reason) = st.userStatus[runBlocking { s.api.me() }.id] ?: return
    if (status == "banned") throw ApiException("USER_BANNED", "账号已被封禁" + if (reason.isBlank()) "" else "（$reason）")
}
