// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AdminWithdrawItem
import com.quarelix.data.ApiException
import com.quarelix.data.WalletInfo
import com.quarelix.data.WalletTxn
import kotlinx.coroutines.runBlocking

/**
 * Withdrawals: withdraw records a pending withdrawal (id, user, amount, status) and takes the
 * amount off the balance; adminReviewWithdrawal approves it or rejects it (the amount comes back);
 * adminWithdrawals lists the pending ones. wallet is the user's DemoApi wallet with these entries merged in at
 * the place they happened and balances recomputed, and settlements (MerchantHandlers) shown as such;
 * frozen is the pending total. pay is refused above this balance.
 */
fun withdrawHandlers(st: StandInState): Map<String, Handler> {
    class Withdrawal(val id: String, val user: Session, val amount: Double, var status: String, val at: String)
    val withdrawals = mutableListOf<Withdrawal>()
    var seq = 0
    val added = mutableMapOf<Session, MutableList<Pair<Int, WalletTxn>>>()   // user -> (DemoApi entries before it, entry)
    fun wallet(s: Session): WalletInfo {
        val demo = runBlocking { s.api.wallet() }
        val own = demo.txns.map { if (it.id in st.settlements) it.copy(type = "settle", note = "") else it }.reversed()  // oldest first
        var bal = cents(demo.balance - own.sumOf { it.amount })           // opening balance
        val extra = added[s].orEmpty()
        val merged = (0..own.size).flatMap { i -> extra.filter { it.first == i }.map { it.second } + listOfNotNull(own.getOrNull(i)) }
        val txns = merged.map { t -> bal = cents(bal + t.amount); t.copy(balanceAfter = bal) }
        return WalletInfo(bal, cents(withdrawals.filter { it.user === s && it.status == "pending" }.sumOf { it.amount }), txns.reversed())
    }
    fun add(s: Session, type: String, amount: Double, note: String) {
        val n = runBlocking { s.api.wallet() }.txns.size
        added.getOrPut(s) { mutableListOf() } += n to WalletTxn("wt${++seq}", type, amount, 0.0, note, stamp())
    }
    return mapOf(
        "wallet" to { s, _ -> wallet(s!!) },
        // DemoApi checks its own balance only: what is pending withdrawal cannot be spent meanwhile.
        "pay" to { s, b ->
            val balance = wallet(s!!).balance
            val due = runBlocking { s.api.orders(Int.MAX_VALUE, 0) }
                .firstOrNull { it.id == b.getString("id") && it.status == "pending_payment" }?.payAmount ?: 0.0
            if (due > balance) throw ApiException("BALANCE_NOT_ENOUGH", "钱包余额不足，还差 ¥${cents(due - balance)}")
            callDemo(s.api, "pay", b)
            wallet(s).balance
        },
        "withdraw" to { s, b ->
            val amount = cents(b.getDouble("amount"))
            if (amount <= 0) throw ApiException("AMOUNT_INVALID", "提现金额有误")
            val balance = wallet(s!!).balance
            if (amount > balance) throw ApiException("BALANCE_NOT_ENOUGH", "可提现余额不足（¥${"%.2f".format(balance)}）")
            withdrawals += Withdrawal("wd${withdrawals.size + 1}", s, amount, "pending", stamp())
            add(s, "withdraw", -amount, "余额提现")
            null
        },
        "adminWithdrawals" to { _, _ ->
            withdrawals.filter { it.status == "pending" }.reversed().map { w ->
                AdminWithdrawItem(w.id, w.amount, runBlocking { w.user.api.me() }.nickname, w.user.phone, w.status, w.at)
            }
        },
        "adminReviewWithdrawal" to { _, b ->
            val w = withdrawals.firstOrNull { it.id == b.getString("id") } ?: throw ApiException("WITHDRAW_NOT_FOUND", "提现申请不存在")
            if (w.status != "pending") throw ApiException("WITHDRAW_REVIEWED", "该提现申请已处理")
            w.status = if (b.getBoolean("approve")) "approved" else "rejected"
            if (w.status == "rejected") add(w.user, "withdraw_return", w.amount, "提现被驳回，退回余额")
            null
        },
    )
}
