// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.RechargeOrder
import java.util.UUID

/** Recharge is billing and is not rebuilt here: orders stay pending and are never paid, and topup credits nothing. */
fun rechargeHandlers(st: StandInState): Map<String, Handler> = mapOf(
    "recharge" to { _, _ -> RechargeOrder("rc-${UUID.randomUUID()}", "stand-in", "", dev = false) },
    "rechargeStatus" to { _, _ -> "pending" },
    "mockPay" to { _, _ -> false },
    "topup" to { _, _ -> throw ApiException("TOPUP_UNAVAILABLE", "快捷充值仅限离线体验，请用微信支付充值") },
)
