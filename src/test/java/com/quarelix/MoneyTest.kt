/*
 * Drives the checkout and wallet screens of MainActivity against the StandInRule server, while
 * seeding and checking state through HttpApi clients from standIn.user. Each test puts coupons,
 * points, cart lines or orders in place over HTTP first, signs in through the UI and reads amounts
 * off the screen. It then checks the server's own figures. The amounts trace from a 200 starting
 * wallet balance and one p_tea1_s1 at 9.90, which comes to 11.40 with the 1.50 delivery fee.
 */
package com.quarelix

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Checkout totals and the wallet over the stand-in: coupons, points, delivery, top-up, withdrawals, settlement. */
@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The server rule is outer, so it is running before the activity starts and stops only after
     * the activity is gone; signIn reads standIn.url, which needs the server set in before().
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The button's count must match what the test put in the cart (here it equals the quantity
     * added), or awaitText fails after its timeout.
     */
    private fun checkout(phone: String, lines: Int) {
        compose.signIn(phone, standIn)
        compose.onNodeWithText("购物车").performClick()
        compose.awaitText("去结算($lines)")
        compose.onNodeWithText("去结算($lines)").performClick()
    }

    @Test fun couponLowersTheTotalAndIsUsedAfterwards() {
        val buyer = standIn.user("13900000171")
        // The coupon is claimed and two of the SKU are put in the cart over HTTP before sign-in,
        // so checkout loads them from the server.
        runBlocking { buyer.claimCoupon("cp_tea3"); buyer.addCart("p_tea1_s1", 2) }
        checkout("13900000171", 2)
        // 2 × 9.90 plus the 1.50 delivery fee gives 21.30 before any coupon.
        compose.awaitText("21.30")
        compose.onNodeWithText("选择优惠券").performClick()
        compose.onNodeWithText("茶饮满减券").performClick()
        compose.awaitText("-¥3")
        // Taking the coupon's 3 off leaves 21.30 − 3 = 18.30, the amount the pay button then
        // carries.
        compose.awaitText("18.30")
        compose.onNodeWithText("提交订单").performClick()
        compose.awaitText("钱包支付 ¥18.30")
        compose.onNodeWithText("钱包支付 ¥18.30").performClick()
        compose.awaitToast("支付成功")
        // Paying from the wallet leaves 200 − 18.30 = 181.70, and the buyer's only coupon is now
        // marked used.
        assertEquals(181.7, runBlocking { buyer.wallet() }.balance, 0.001)
        assertEquals("used", runBlocking { buyer.myCoupons() }.single().status)
    }

    @Test fun pointsLowerTheTotal() {
        val buyer = standIn.user("13900000172")
        // Check-in gives the buyer points; one tea with delivery comes to 11.40.
        runBlocking { buyer.checkin(); buyer.addCart("p_tea1_s1", 1) }
        checkout("13900000172", 1)
        compose.awaitText("11.40")
        // The points switch sits below the fold, so the scrollable list is scrolled to the first
        // toggleable node before it is clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        // Using the points takes 0.05 off: 11.40 → 11.35.
        compose.awaitText("11.35")
        compose.onNodeWithText("提交订单").performClick()
        compose.awaitText("钱包支付 ¥11.35")
        val points = runBlocking { buyer.points() }
        // Submitting spends all the points: the balance is 0 and the first listed transaction is
        // −5, so 5 points stood for 0.05 here.
        assertEquals(listOf(0, -5), listOf(points.balance, points.transactions.first().amount))
    }

    @Test fun deliveryTheStoreDoesNotOfferIsPricedButRefused() {
        standIn.merchant("13900000173")
        // The new owner limits 明德茶饮铺 to pickup with a zero fee, before another account shops
        // there.
        runBlocking { standIn.user("13900000173").setDelivery(listOf("pickup"), "校门口", 0.0) }
        runBlocking { standIn.user("13900000174").addCart("p_tea1_s1", 1) }
        checkout("13900000174", 1)
        // Checkout still prices the default delivery (9.90 + 1.50), but submitting that choice is
        // refused with the store's name.
        compose.awaitText("11.40")
        compose.onNodeWithText("提交订单").performClick()
        compose.awaitToast("明德茶饮铺未开通商家配送")
        compose.onNodeWithText("到店自提").performClick()
        // Switching to pickup drops the fee to 0, so the order comes to 9.90.
        compose.awaitText("共 1 件 ｜ 配送费 ¥0")
        compose.onNodeWithText("提交订单").performClick()
        compose.awaitText("钱包支付 ¥9.90")
    }

    @Test fun topUpSignedInToTheServerAddsNothing() {
        // When signed in to a server, the demo quick top-up is refused by a toast and the balance
        // stays at 200.
        compose.openWallet("13900000175", standIn)
        compose.awaitText("¥200")
        compose.onNodeWithText("充值").performClick()
        compose.onNodeWithText("充值金额").performTextInput("10")
        compose.onNodeWithText("快捷充值（演示）").performClick()
        compose.awaitToast("快捷充值仅限离线体验，请用微信支付充值")
        assertEquals(200.0, runBlocking { standIn.user("13900000175").wallet() }.balance, 0.001)
    }

    @Test fun pendingWithdrawalCannotBeSpentUntilRejected() {
        val buyer = standIn.user("13900000176")
        // The order is created over HTTP but left unpaid, so it can be paid after the withdrawal
        // is requested.
        val id = runBlocking { buyer.addCart("p_tea1_s1", 1); buyer.createOrder(buyer.addresses().first().id, "").orderId }
        compose.openWallet("13900000176", standIn)
        compose.awaitText("¥200")
        // Withdrawing 195 holds that amount while pending, leaving 5 spendable; the 11.40 order is
        // then short by 11.40 − 5 = 6.4.
        compose.withdraw("195")
        compose.awaitText("¥5")
        assertEquals("钱包余额不足，还差 ¥6.4", runCatching { runBlocking { buyer.pay(id) } }.exceptionOrNull()?.message)
        val admin = standIn.user("13900000099")
        // The admin account rejects the only pending withdrawal, releasing the 195.
        runBlocking { admin.adminReviewWithdrawal(admin.adminWithdrawals().single().id, false) }
        // pay returns the new balance: 200 − 11.40 = 188.60.
        assertEquals(188.6, runBlocking { buyer.pay(id) }, 0.001)
    }

    @Test fun settlementIsItsOwnWalletEntry() {
        // The owner's store ships and the buyer confirms; settle then credits the order's takings
        // to the owner's wallet.
        standIn.completedOrder("13900000177", "13900000178")
        runBlocking { standIn.user("13900000177").settle() }
        compose.openWallet("13900000177", standIn)
        compose.awaitText("结算入账")
        // 200 plus the settled 11.40 gives 211.40, listed as 结算入账 and not as a top-up.
        compose.onNodeWithText("¥211.40").assertExists()
        compose.onNodeWithText("微信充值（演示）").assertDoesNotExist()
    }
}
