// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.AuthResult
import com.quarelix.data.DemoApi
import com.quarelix.data.User
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

/**
 * sendCode / login / register: one user and one DemoApi per phone, a new token per sign-in.
 * wechatLogin: one user per WeChat code (a new one once that user is deleted), listed under `wx:<code>`
 * and answered `needPhone` until bindPhone (checked against the phone's code) gives it a phone.
 */
fun authHandlers(st: StandInState): Map<String, Handler> {
    val wechat = mutableMapOf<String, Session>()   // WeChat code -> its user
    return mapOf(
        "sendCode" to { _, b ->
            // 开发环境直接返回验证码
            "%06d".format(Random.nextInt(1_000_000)).also { st.codes[b.getString("phone")] = it }
        },
        "login" to { _, b -> signIn(st, b.getString("phone"), b.getString("code"), "") },
        "register" to { _, b -> signIn(st, b.getString("phone"), b.getString("code"), b.optString("nickname")) },
        "wechatLogin" to { _, b ->
            val code = b.getString("code")
            val known = wechat[code]?.takeIf { it in st.users.values }   // a deleted user's code makes a new user
            val s = known ?: newSession(st, "wx:$code", "", "微信用户${st.users.size + 1}").also { wechat[code] = it; st.users[it.phone] = it }
            refuseBanned(st, s)
            val user = runBlocking { s.api.me() }
            AuthResult(newToken(st, s), user, needPhone = user.phone.isEmpty(), isNew = known == null)
        },
        "bindPhone" to { s, b ->
            val phone = b.getString("phone")
            if (st.codes[phone] != b.getString("code")) throw ApiException("CODE_INVALID", "验证码错误")
            if (st.users[phone].let { it != null && it !== s }) throw ApiException("PHONE_TAKEN", "该手机号已被其他账号使用")
            st.codes.remove(phone)
            st.users.remove(s!!.phone)
            s.phone = phone
            st.users[phone] = s
            runBlocking { s.api.bindPhone(phone, "") }
        },
    )
}

private fun signIn(st: StandInState, phone: String, code: String, nickname: String): AuthResult {
    if (st.codes[phone] != code) throw ApiException("CODE_INVALID", "验证码错误")
    st.codes.remove(phone)
    val s = st.users.getOrPut(phone) { newSession(st, phone, phone, nickname.ifBlank { "同学${phone.takeLast(4)}" }) }
    refuseBanned(st, s)
    return AuthResult(newToken(st, s), runBlocking { s.api.me() })
}

/** A new user keyed [key] with [phone] and their own DemoApi (listed in `st.users` by the caller); ids are never reused. */
private fun newSession(st: StandInState, key: String, phone: String, nickname: String) =
    Session(key, DemoApi(User("u${++st.userSeq}", phone, nickname, isAdmin = phone in ADMIN_PHONES), store = null)
        .also { it.catalog = { allGoods(st) }; it.stores = { st.allStores } })

/** A new token for [s]. */
private fun newToken(st: StandInState, s: Session) = UUID.randomUUID().toString().also { st.tokens[it] = s }

/** Refuses a user banned in the app or the console: at sign-in and on every call that needs it. */
internal fun refuseBanned(st: StandInState, s: Session) {
    val (status, reason) = st.userStatus[runBlocking { s.api.me() }.id] ?: return
    if (status == "banned") throw ApiException("USER_BANNED", "账号已被封禁" + if (reason.isBlank()) "" else "（$reason）")
}
