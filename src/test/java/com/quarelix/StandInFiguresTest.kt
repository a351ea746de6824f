/*
 * Checks figures that the StandInRule server derives from users' actions, calling it only through
 * HttpApi and the console's AdminApi, with no activity. Accounts are made with standIn.user, and
 * admin steps go through 13800000000. AdminApi calls go to BASES, a shared list that tests point
 * at the server and restore in finally so other tests see the value they started with. Amounts are
 * compared with the order's own payAmount rather than fixed numbers.
 */
package com.quarelix

import com.quarelix.data.ApiException
import com.quarelix.data.HotKeyword
import com.quarelix.data.HttpApi
import com.quarelix.stub.BOOT_KEY
import com.quarelix.stub.BOOT_PASSWORD
import com.quarelix.stub.BOOT_USER
import com.quarelix.ui.AdminApi
import com.quarelix.ui.BASES
import com.quarelix.ui.StoreItem
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The stand-in's figures computed from what users did, over HttpApi and AdminApi. */
class StandInFiguresTest {
    @get:Rule val standIn = StandInRule()
    /**
     * A getter, so each use builds a fresh client with no token.
     */
    private val guest get() = HttpApi(standIn.url, null)

    @Test fun weChatUserKeepsOneAccountAndBindsAPhoneWithItsCode() = runBlocking {
        val first = guest.wechatLogin("wx-a")
        assertTrue(first.needPhone && first.isNew)
        val api = HttpApi(standIn.url, first.token)
        val code = guest.sendCode("13900000051")!!
        // Picks a code that differs from the one sent, whichever it is.
        val wrong = runCatching { api.bindPhone("13900000051", if (code == "000000") "111111" else "000000") }.exceptionOrNull()
        assertEquals("验证码错误", (wrong as ApiException).message)
        assertEquals("13900000051", api.bindPhone("13900000051", code).phone)
        // A second login with the same WeChat id returns the same account, no longer new and no
        // longer needing a phone.
        val again = guest.wechatLogin("wx-a")
        assertFalse(again.needPhone || again.isNew)
        assertEquals(first.user.id, again.user.id)
        standIn.user("13800000000").adminDeleteUser(first.user.id)
        // Once the admin deletes the account, the same WeChat id registers as new again.
        assertTrue(guest.wechatLogin("wx-a").isNew)
    }

    @Test fun weChatUserKeepsCouponsSpentPointsAndPendingWithdrawalsOnBindingAPhone() = runBlocking {
        val api = HttpApi(standIn.url, guest.wechatLogin("wx-b").token)
        api.claimCoupon("cp_tea3"); api.checkin(); api.addCart("p_tea1_s1", 1)
        // The order spends the check-in points, and the withdrawal of 50 leaves 150 before the
        // phone is bound.
        api.createOrder(api.addresses().first().id, "", usePoints = true)
        api.withdraw(50.0)
        api.bindPhone("13900000056", guest.sendCode("13900000056")!!)
        // Binding keeps the claimed coupon, the spent points and the pending withdrawal; rejecting
        // the withdrawal then restores 200.
        assertEquals(listOf("cp_tea3"), api.myCoupons().map { it.couponId })
        assertEquals(0, api.points().balance)
        assertEquals(150.0, api.wallet().balance, 0.001)
        val admin = standIn.user("13800000000")
        admin.adminReviewWithdrawal(admin.adminWithdrawals().single().id, false)
        assertEquals(200.0, api.wallet().balance, 0.001)
    }

    @Test fun hotSearchesCountEveryUsersKeywords() = runBlocking {
        standIn.user("13900000052").logSearch("耳机")
        standIn.user("13900000053").apply { logSearch("奶茶"); logSearch("奶茶") }
        // Counts from every user are merged and ordered by count: 奶茶 twice before 耳机 once.
        assertEquals(listOf(HotKeyword("奶茶", 2), HotKeyword("耳机", 1)), guest.hotSearches(10))
    }

    @Test fun adminSeesEveryBuyersOrdersAndItsOwnActions() = runBlocking {
        val (buyer, id) = standIn.paidOrder("13900000054")
        val pay = buyer.order(id).payAmount
        val admin = standIn.user("13800000000")
        val summary = admin.adminSummary()
        // Two users, the buyer and the admin, and one order; the GMV equals that order's paid
        // amount.
        assertEquals(listOf(2, 1), listOf(summary.users, summary.orders))
        assertEquals(pay, summary.gmv, 0.001)
        val item = admin.adminOrders("paid", 10, 0).single()
        assertEquals(listOf(id, "同学0054"), listOf(item.id, item.nickname))
        assertEquals("13900000054", admin.adminOrderDetail(id).phone)
        // BASES is global, so it is saved here and put back in finally even if the console call
        // fails.
        val saved = BASES
        try {
            BASES = listOf(standIn.url)   // a console action goes on the same log
            AdminApi.penalty(AdminApi.login(BOOT_USER, BOOT_PASSWORD, BOOT_KEY), "st_tea", "warn", "卫生检查")
        } finally { BASES = saved }
        admin.adminSetUserStatus(buyer.me().id, "banned", "刷单")
        // The audit lists newest first: the user ban, then the console penalty.
        assertEquals(listOf("adminSetUserStatus", "adminPenalty"), admin.adminAudit(10, 0).map { it.action })
    }

    @Test fun consoleOverviewDrawsTrendAndStoresFromTheOrders() = runBlocking {
        val (buyer, id) = standIn.paidOrder("13900000055")
        val pay = buyer.order(id).payAmount
        val saved = BASES
        try {
            BASES = listOf(standIn.url)
            // The overview covers 7 days, so the trend has seven points.
            val o = AdminApi.overview(AdminApi.login(BOOT_USER, BOOT_PASSWORD, BOOT_KEY), 7)
            assertEquals(7, o.trend.size)
            // The last point is today and holds the order's paid amount; the one store and one
            // recent order come from that same order.
            assertEquals(LocalDate.now().toString(), o.trend.last().date)
            assertEquals(pay, o.trend.last().gmv, 0.001)
            assertEquals(listOf(StoreItem("明德茶饮铺", pay)), o.topStores)
            assertEquals(1, o.todayOrders)
            assertEquals("同学0055", o.recentOrders.single().name)
        } finally { BASES = saved }
    }
}
