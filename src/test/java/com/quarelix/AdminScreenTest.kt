/*
 * Drives the platform admin screens of MainActivity while StandInRule holds the users, merchants
 * and server state that each test seeds through direct calls before or around the UI steps. Each
 * test signs in as the first of ADMIN_PHONES through openAdmin, goes 我的 → 平台管理 and may pick a tab.
 * It then checks that bans, notices, approvals, withdrawals and review hiding show the expected
 * status text or toast. Some tests also read the result back through the affected user's own
 * calls.
 */
package com.quarelix

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quarelix.stub.ADMIN_PHONES
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    /**
     * This is the outer rule of the chain below, so it is set up before the activity rule launches
     * MainActivity and torn down after it.
     */
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * tab is the label of a tab on the admin screen; null leaves the screen on the tab it opens
     * with.
     */
    private fun openAdmin(tab: String? = null) {
        compose.signIn(ADMIN_PHONES.first(), standIn)
        compose.onNodeWithText("我的").performClick()
        compose.awaitText("平台管理")
        compose.onNodeWithText("平台管理").performScrollTo().performClick()
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    @Test fun banUserWithReasonThenUnban() {
        // The user is seeded before openAdmin. Its row is labelled 同学 plus the last four digits of
        // the phone, so 13900000031 gives 同学0031.
        standIn.user("13900000031")
        openAdmin()
        compose.awaitText("同学0031 · 13900000031")
        // Index 0 of all matches is clicked, so the click still works if the same row text appears
        // in more than one node.
        compose.onAllNodesWithText("同学0031 · 13900000031")[0].performClick()
        compose.awaitText("状态：正常")
        compose.onNodeWithText("封禁原因").performTextInput("刷单")
        compose.onNodeWithText("封禁").performScrollTo().performClick()
        // The reason typed into 封禁原因 appears in brackets in the status line. 解封 then returns the
        // status to 状态：正常.
        compose.awaitText("状态：已封禁（刷单）")
        compose.onNodeWithText("解封").performScrollTo().performClick()
        compose.awaitText("状态：正常")
    }

    @Test fun storeListShowsTheServersStoreStatus() {
        // The ban is set through the admin's own call before the UI opens, so 已封禁 on the 商家 tab
        // comes from the stored store status and not from a click.
        runBlocking { standIn.user(ADMIN_PHONES.first()).adminPenalty("st_tea", "ban", "售假") }
        openAdmin("商家")
        compose.awaitText("已封禁")
    }

    @Test fun sentNoticeReachesTheUser() {
        val user = standIn.user("13900000032")
        openAdmin()
        compose.awaitText("同学0032 · 13900000032")
        compose.onAllNodesWithText("同学0032 · 13900000032")[0].performClick()
        compose.awaitText("状态：正常")
        compose.onNodeWithText("通知").performScrollTo().performClick()
        compose.onNodeWithText("标题").performTextInput("系统维护")
        compose.onNodeWithText("内容").performTextInput("今晚停机一小时")
        compose.onNodeWithText("发送").performClick()
        compose.awaitToast("通知已发送")
        // The check is made from the receiving user's side: some notice must carry both the title
        // and the content typed in.
        assertTrue(runBlocking { user.notices() }.any { it.title == "系统维护" && it.content == "今晚停机一小时" })
    }

    @Test fun approveApplicationAndLicenceRejectProductWithReason() {
        standIn.merchant("13900000036")
        val shop = standIn.user("13900000036")
        runBlocking {
            shop.createProduct("烂苹果", 3.0, 5, "")
            shop.submitFoodLicense("tea", "JY13301060012345", "2030-01-01")
            standIn.user("13900000033").applyMerchant("阿明水果摊", "13900000033", "卖水果")
        }
        // Three items are waiting here: the merchant application, the product 烂苹果 and the food
        // licence submitted by the shop.
        openAdmin("审核")
        compose.awaitText("阿明水果摊")
        compose.awaitText("烂苹果")
        // The first 通过 belongs to the application. The product and licence rows stay.
        compose.onAllNodesWithText("通过")[0].performClick()
        compose.awaitToast("已通过，店铺已开通")
        compose.gone("阿明水果摊")
        compose.onNodeWithText("驳回").performClick()
        // The reject dialog's reason field is found by its current text and replaced, so the
        // custom reason is the one submitted.
        compose.onNodeWithText("商品信息不符合规范").performTextReplacement("图片与实物不符")
        compose.onNodeWithText("确认驳回").performClick()
        compose.awaitToast("已拒绝")
        compose.gone("烂苹果")
        assertEquals("rejected", runBlocking { shop.merchantProducts("st_tea") }.first { it.title == "烂苹果" }.reviewStatus)
        // After the product is rejected, the licence row remains, and its 通过 is now the only one
        // on screen.
        compose.onNodeWithText("明德茶饮铺 · 饮品").assertExists()
        compose.onNodeWithText("通过").performClick()
        compose.awaitToast("已通过，已生成电子许可证")
    }

    @Test fun approveOneWithdrawalDeclineAnother() {
        runBlocking { standIn.user("13900000034").withdraw(10.0); standIn.user("13900000035").withdraw(20.0) }
        openAdmin("交易")
        // The count in the heading is checked after each action: 2 seeded requests, 1 after
        // approving the first, 0 after declining the other.
        compose.awaitText("待审批提现（2）")
        compose.onAllNodesWithText("通过")[0].performClick()
        compose.awaitToast("已通过提现")
        compose.awaitText("待审批提现（1）")
        compose.onNodeWithText("拒绝").performClick()
        compose.awaitToast("已拒绝提现")
        compose.awaitText("待审批提现（0）")
    }

    @Test fun hideReviewThenRestore() {
        openAdmin("评价")
        // Local helper that waits until exactly n 恢复 buttons are on screen.
        fun restoreButtons(n: Int) = compose.await { compose.onAllNodesWithText("恢复").fetchSemanticsNodes().size == n }
        compose.awaitText("隐藏")
        compose.onAllNodesWithText("隐藏")[0].performClick()
        compose.awaitToast("已隐藏该评价")
        compose.onNodeWithText("已隐藏").performClick()
        restoreButtons(2)  // the demo data has one hidden review already
        compose.onAllNodesWithText("恢复")[0].performClick()
        compose.awaitToast("已恢复该评价")
        restoreButtons(1)
    }
}
