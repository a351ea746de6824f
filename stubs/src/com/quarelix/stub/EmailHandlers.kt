// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import kotlin.random.Random

/** E-mail binding: sendEmailCode returns the code (development mode), bindEmail checks it, myEmail reads it. */
fun emailHandlers(st: StandInState): Map<String, Handler> {
    val codes = mutableMapOf<Pair<String, String>, String>()   // (phone, email) -> 验证码
    val bound = mutableMapOf<String, String>()                  // phone -> email
    return mapOf(
        "sendEmailCode" to { s, b ->
            "%06d".format(Random.nextInt(1_000_000)).also { codes[s!!.phone to b.getString("email")] = it }
        },
        "bindEmail" to { s, b ->
            val key = s!!.phone to b.getString("email")
            if (codes[key] != b.getString("code")) throw ApiException("CODE_INVALID", "验证码错误")
            codes.remove(key); bound[s.phone] = key.second; null
        },
        "myEmail" to { s, _ -> (bound[s!!.phone] ?: "") to bound.containsKey(s.phone) },
    )
}
