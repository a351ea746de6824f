/*
 * Drives the signed-in app through Robolectric and Compose test rules against a local server from
 * StandInRule, checking each screen's effect both in the UI and through direct HttpApi calls.
 * Shared helpers such as signIn, awaitText and awaitToast walk the UI, and refused asserts that
 * the server rejects an action with a given error code.
 */
package com.quarelix

import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.quarelix.data.ApiException
import com.quarelix.data.HttpApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * standIn is the outer rule, so the server is up before the activity launches and is torn down
     * after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Looked up from the activity on each access, so it is the same AppViewModel the screens use,
     * including its token.
     */
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /** The signed-in user's own api (what the product detail screen would call). */
    private fun myApi() = HttpApi(standIn.url, vm.token)

    /**
     * Passes only when the call throws ApiException with exactly this code; a successful call
     * gives a null exception and fails the assertion.
     */
    private fun refused(code: String, call: suspend () -> Unit) {
        val e = runCatching { runBlocking { call() } }.exceptionOrNull()
        assertTrue("expected $code, got $e", e is ApiException && e.code == code)
    }

    @Test fun favouriteShowsInListAndIsRemovedThere() {
        compose.signIn("13900000101", standIn)
        runBlocking { myApi().addFavorite("p_tea1") }
        compose.openFromMe("我的收藏")
        compose.awaitText("招牌珍珠奶茶")
        compose.onNodeWithText("取消收藏").performClick()
        compose.awaitText("还没有收藏，去逛逛喜欢的商品吧")
        // Removal in the UI must reach the server, not just the list.
        assertEquals(emptyList<String>(), runBlocking { myApi().getFavoriteIds() })
    }

    @Test fun checkInOnceADay() {
        compose.signIn("13900000102", standIn)
        compose.openFromMe("我的积分")
        // Day 1 of a streak: base 5, no bonus yet.
        compose.awaitText("立即签到 +5 积分")
        compose.onNodeWithText("立即签到 +5 积分").performClick()
        compose.awaitToast("签到成功 +5 积分")
        compose.awaitText("今日已签到")
        // A second check-in on the same day is refused by the server.
        refused("ALREADY_CHECKED_IN") { myApi().checkin() }
    }

    @Test fun claimedCouponIsInMyCoupons() {
        compose.signIn("13900000103", standIn)
        compose.openFromMe("领券中心")
        compose.awaitText("新人立减券")
        compose.onNodeWithText("新人立减券").performClick()
        compose.awaitToast("领取成功")
        compose.awaitText("我的券 1")
        // Claiming again only toasts; the count stays at 1.
        compose.onNodeWithText("新人立减券").performClick()
        compose.awaitToast("你已经领过这张券了")
        compose.onNodeWithText("我的券 1").performClick()
        compose.onNodeWithText("去使用").assertExists()
        compose.onNodeWithText("新人立减券").assertExists()
    }

    @Test fun withdrawMovesTheBalance() {
        compose.openWallet("13900000104", standIn)
        compose.awaitText("¥200")
        // Withdrawing 30 from 200 moves it out of the balance (170) and into the frozen amount
        // shown as under review.
        compose.withdraw("30")
        compose.awaitText("¥170")
        compose.onNodeWithText("余额提现").assertExists()
        compose.onNodeWithText("提现审核中 ¥30").assertExists()
        // 1000 exceeds the remaining 170, so the server refuses and the toast quotes the available
        // balance.
        compose.withdraw("1000")
        compose.awaitToast("可提现余额不足（¥170.00）")
    }

    /** User A contacts the tea shop (a store id); B, its owner signed in here, runs the store's side. */
    private fun contactTeaShop(text: String): Pair<HttpApi, String> {
        // Registers the phone as a merchant before sign-in, so the signed-in user owns the tea
        // shop; a second user then opens a conversation with the store id and sends the first
        // message.
        standIn.merchant("13900000107")
        compose.signIn("13900000107", standIn)
        val a = standIn.user("13900000106")
        val conv = runBlocking { a.openConversation("st_tea", null).also { a.sendMessage(it, text) } }
        compose.onNodeWithText("消息").performClick()
        compose.awaitText(text)
        return a to conv
    }

    @Test fun sellerSeesUnreadAndReplies() {
        val (a, conv) = contactTeaShop("奶茶还有吗")
        // The conversation row carries the sender's name and an unread count of 1.
        compose.onNode(hasText("同学0106") and hasText("1")).assertExists()
        compose.onNodeWithText("奶茶还有吗").performClick()
        compose.onNodeWithText("说点什么…").performTextInput("有的，欢迎下单")
        compose.onNodeWithText("发送").performClick()
        compose.awaitText("有的，欢迎下单")
        val got = runBlocking { a.messages(conv) }
        // From A's side the first message is its own and the reply is not.
        assertEquals(listOf("奶茶还有吗" to true, "有的，欢迎下单" to false), got.map { it.content to it.mine })
        assertEquals(1, runBlocking { a.unreadCount() })
        compose.onNodeWithContentDescription("返回").performClick()
        // Leaving the chat must mark it read both on the server and in the view model's badge
        // count.
        compose.await { runBlocking { myApi().unreadCount() } == 0 && vm.unread == 0 }
    }

    @Test fun blockThenUnblock() {
        val (a, conv) = contactTeaShop("在吗")
        compose.onNodeWithText("在吗").performClick()
        compose.await { compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("\u62c9\u9ed1\u5bf9\u65b9").performClick()
        compose.awaitToast("\u5df2\u62c9\u9ed1")
        // While blocked, A's send is rejected with CONV_BLOCKED; after the reverse menu action the
        // same send succeeds.
        refused("CONV_BLOCKED") { a.sendMessage(conv, "还在吗") }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("\u89e3\u9664\u62c9\u9ed1").performClick()
        compose.awaitToast("\u5df2\u89e3\u9664\u62c9\u9ed1")
        assertTrue(runBlocking { a.sendMessage(conv, "还在吗") })
    }

    @Test fun newNoticeRaisesOneSystemNotification() {
        compose.signIn("13900000108", standIn)
        // The first refresh after sign-in only records the baseline (no notices yet).
        compose.onNodeWithText("消息").performClick()
        compose.awaitText("暂无会话，去商品页联系卖家吧")
        // Idles for about half a second so the first message refresh records its baseline before
        // any notice exists.
        repeat(5) { compose.waitForIdle(); Thread.sleep(100) }
        runBlocking { standIn.user("13900000109").adminSendNotice("停水通知", "今晚 22 点起 6 号楼停水", "") }
        val shadow = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        compose.onNodeWithText("我的").performClick()
        compose.await { shadow.allNotifications.size == 1 }
        compose.awaitToast("新通知：停水通知")
        compose.onNodeWithText("首页").performClick()
        repeat(10) { compose.waitForIdle(); Thread.sleep(100) }
        // Further refreshes after the first notification must not raise a duplicate.
        assertEquals(1, shadow.allNotifications.size)
    }

    @Test fun changelogListsItsEntries() {
        compose.signIn("13900000110", standIn)
        compose.openFromMe("更新日志")
        compose.awaitText("0.1.0 · 2026-11-06")
        compose.onNodeWithText("第一个可运行版本").assertExists()
        // The bullet entry may sit below the visible area, so it is scrolled to before the check.
        compose.onNodeWithText("• 注册登录").performScrollTo().assertExists()
    }
}
