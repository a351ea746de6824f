/*
 * Seeds a merchant and any buyer orders with StandInRule, signs the merchant in through the UI and
 * opens a merchant centre page with openMerchant. The licence test goes through form validation
 * and the expiry marking. The refund test files two refund requests through the buyers' own calls,
 * handles them in the UI, then checks order and wallet state through those buyers.
 */
package com.quarelix

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The merchant centre's food licences and refund requests, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MerchantCareTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun foodLicenceNeedsANumberAndIsListedExpiringSoon() {
        standIn.merchant("13900000031")
        compose.signIn("13900000031", standIn)
        compose.openMerchant("食品经营资质")
        compose.awaitText("还没有提交过证照")
        compose.onNodeWithText("提交审核").performClick()
        // Submitting with no licence number is refused with a toast.
        compose.awaitToast("请填写许可证编号")
        compose.onNodeWithText("饮品").performClick()
        compose.onNodeWithText("许可证编号").performTextInput("JY13301060012345")
        // An expiry 10 days from today is marked 即将到期, and the new licence is 审核中.
        compose.onNodeWithText("有效期至（yyyy-MM-dd）").performTextInput(LocalDate.now().plusDays(10).toString())
        compose.onNodeWithText("提交审核").performClick()
        compose.awaitText("饮品 · JY13301060012345")
        compose.onNodeWithText("即将到期").assertExists()
        compose.onNodeWithText("审核中").assertExists()
    }

    @Test fun oneRefundIsApprovedIntoTheWalletAndAnotherRejected() {
        standIn.merchant("13900000032")
        val (approved, approvedId) = standIn.paidOrder("13900000042")
        val (rejected, rejectedId) = standIn.paidOrder("13900000043")
        runBlocking { approved.applyRefund(approvedId, "不再购买"); rejected.applyRefund(rejectedId, "点错了") }
        compose.signIn("13900000032", standIn)
        compose.openMerchant("退款处理")
        compose.awaitText("同意退款")
        // Newest first: the second buyer's request is on top.
        compose.onAllNodesWithText("拒绝")[0].performClick()
        compose.awaitText("已拒绝")
        compose.onNodeWithText("同意退款").performClick()
        // Approving the remaining request moves it to 已退款, and no 同意退款 button is left.
        compose.awaitText("已退款")
        compose.gone("同意退款")
        runBlocking {
            val o = approved.order(approvedId)
            // Worked example: the refund equals the paid amount and puts the buyer's wallet back
            // at 200. The rejected order keeps status paid.
            assertEquals("approved", o.refundStatus)
            assertEquals(o.payAmount, o.refundAmount, 0.001)
            assertEquals(200.0, approved.wallet().balance, 0.001)
            assertEquals("rejected", rejected.order(rejectedId).refundStatus)
            assertEquals("paid", rejected.order(rejectedId).status)
        }
    }
}
