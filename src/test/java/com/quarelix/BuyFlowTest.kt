/*
 * Exercises the buyer side in demo mode: cart, checkout, wallet payment, cancel, receipt, review
 * with a photo, refund and the paged order list. Each test enters demo mode with demo(), then
 * seeds carts and orders through the DemoApi held by the activity's AppViewModel. The order helper
 * adds each SKU and creates an order at address a1. openOrder then finds that order on 我的订单 by the
 * amount its row shows.
 */
package com.quarelix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.quarelix.data.DemoApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Cart, checkout, orders, order detail and review in demo mode. Carts and shipping are set up
 *  through the demo api: product pages belong to another issue and demo has no ship button. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuyFlowTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This getter is read on each access, so it always returns the ViewModel of the activity the
     * rule currently holds. Every test calls demo() before using api.
     */
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    private val api get() = vm.api as DemoApi

    private fun text(t: String) = compose.onNodeWithText(t)
    private fun absent(t: String) = compose.onNodeWithText(t).assertDoesNotExist()
    /**
     * Scrolls the single scrollable node until a node with the text is composed, so rows far down
     * a lazy list can be reached.
     */
    private fun scrollTo(t: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(t))
    private fun demo() = text("先逛逛 · 离线体验").performScrollTo().performClick()
    /**
     * Each SKU gets its own addCart call with quantity 1, so a repeated SKU is added twice. The
     * cart then becomes one order, and its id is returned.
     */
    private fun order(vararg skus: String) = runBlocking { skus.forEach { api.addCart(it, 1) }; api.createOrder("a1", "").orderId }
    /** Me → 我的订单 → the row showing this amount. */
    private fun openOrder(amount: String) {
        text("我的").performClick()
        text("我的订单").performScrollTo().performClick()
        scrollTo(amount); text(amount).performClick()
    }

    @Test fun cartQuantitySelectRemoveAndTotal() {
        demo()
        runBlocking { api.addCart("p_tea1_s1", 1); api.addCart("p_book1_s1", 1) }
        text("购物车").performClick()
        // Worked example: tea and book together total 27.90. One more tea raises the total to
        // 37.80, so a tea is 9.90 and the book 18.00, with 3 items to check out.
        text("27.90").assertExists()
        compose.onAllNodesWithContentDescription("增加")[0].performClick()
        text("37.80").assertExists(); text("去结算(3)").assertExists()
        compose.onAllNodesWithContentDescription("减少")[0].performClick()
        text("27.90").assertExists()
        compose.onAllNodesWithContentDescription("选择")[1].performClick()
        // With the second row deselected, only the tea counts: 9.90 shows twice, as its row price
        // and as the total.
        compose.onAllNodesWithText("9.90").assertCountEquals(2); text("去结算(1)").assertExists()
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        // The book stays in the cart but unselected, hence 去结算(0) while the cart count is 1.
        absent("招牌珍珠奶茶"); text("去结算(0)").assertExists()
        // The tab's badge is cleared from semantics by NavigationBarItem: read the count it shows.
        assertEquals(1, vm.cartCount)
    }

    @Test fun checkoutWithNewAddressAndPointsOpensTheOrder() {
        demo()
        runBlocking { api.addCart("p_tea1_s1", 2) }
        text("购物车").performClick()
        text("去结算(2)").performClick()
        text("林同学  13800000000").performClick()
        text("收货人").performTextInput("王同学")
        text("手机号").performTextInput("13900000000")
        text("宿舍楼 / 食堂响号 / 综合服务点 ID").performTextInput("3-101")
        text("保存").performClick()
        text("王同学  13900000000").assertExists()
        text("到店自提").performClick()
        // Demo offers no coupons: the picker has only "no coupon".
        text("选择优惠券").performClick()
        text("不使用优惠券").performClick()
        // The points switch and the remark field are found by role rather than by text, as the
        // only toggleable node and the only editable field on the page.
        compose.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("少冰")
        text("提交订单").performClick()
        text("订单详情").assertExists(); text("待付款").assertExists()
        // single() also proves that checkout made exactly one order. The cart is checked to be
        // empty afterwards.
        val o = runBlocking { api.orders() }.single()
        assertEquals("王同学" to "少冰", o.address?.name to o.remark)
        scrollTo("订单号: ${o.orderNo}")
        assertEquals(0, runBlocking { api.cart() }.size)
    }

    @Test fun payWithEnoughBalanceThenTooLittle() {
        demo()
        order("p_tea1_s1")
        openOrder("¥11.40")
        text("钱包支付 ¥11.40").performClick()
        text("待发货").assertExists()
        order("p_digi2_s1", "p_digi2_s1")
        compose.onNodeWithContentDescription("返回").performClick()
        scrollTo("¥320"); text("¥320").performClick()
        text("钱包支付 ¥320").performClick()
        compose.waitForIdle()
        // Worked example: the wallet starts at 200, and paying 11.40 leaves 188.6. Then 320 −
        // 188.6 = 131.4, the shortfall in the toast, and the order stays unpaid.
        assertEquals("钱包余额不足，还差 ¥131.4", ShadowToast.getTextOfLatestToast())
        text("待付款").assertExists()
    }

    @Test fun cancelUnpaidOrder() {
        demo()
        order("p_tea1_s1")
        openOrder("¥11.40")
        text("取消订单").performClick()
        text("已取消").assertExists()
    }

    @Test fun confirmShippedOrderThenReviewWithPhoto() {
        demo()
        val id = order("p_tea1_s1")
        runBlocking { api.pay(id); api.simulateShip(id) }
        openOrder("¥11.40")
        text("确认收货").performClick()
        text("已完成").assertExists()
        scrollTo("评价"); text("评价").performClick()
        // Index 2 is the third star, so the stored rating is 3.
        compose.onAllNodesWithText("★")[2].performClick()
        text("评价内容").performTextInput("好喝")
        // ＋ starts an activity for a result. Robolectric records it, and receiveResult answers it
        // with RESULT_OK and the URI. The registered supplier makes the content resolver return an
        // 8×8 PNG for that URI.
        text("＋").performClick()
        val uri = Uri.parse("content://test/photo.png")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntilAtLeastOneExists(hasText("×"), 5000)
        // The only toggleable node on the review form is the one read back as anonymous true.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        text("提交评价").performClick()
        compose.waitUntilAtLeastOneExists(hasText("  已评价"), 5000)
        absent("评价")
        val r = runBlocking { api.productReviews("p_tea1") }.items.first()
        assertEquals(listOf(3, "好喝", 1, true), listOf(r.rating, r.content, r.images.size, r.anonymous))
    }

    @Test fun refundRequestShowsStateAndRefundsWallet() {
        demo()
        val id = order("p_tea1_s1")
        runBlocking { api.pay(id) }
        openOrder("¥11.40")
        text("申请退款").performClick()
        text("售后 · 已通过").assertExists()
        text("退款已通过 · 退回 ¥11.40").assertExists()
        // Worked example: 11.40 was paid from 200, and the approved refund returns it, so the
        // balance is 200 again.
        assertEquals(200.0, runBlocking { api.wallet() }.balance, 0.001)
    }

    @Test fun ordersPageAndFilterByStatus() {
        demo()
        order("p_digi1_s1")
        // There are 21 orders: the ¥91 one first, then 19 tea orders, then a paid ¥19 book order
        // as the newest.
        repeat(19) { order("p_tea1_s1") }
        runBlocking { api.pay(order("p_book1_s1")) }
        text("我的").performClick()
        text("我的订单").performScrollTo().performClick()
        // The oldest order, ¥91, is not on the first page. It appears only after 加载更多.
        scrollTo("加载更多"); absent("¥91")
        text("加载更多").performClick()
        scrollTo("¥91")
        text("待收货").performClick()
        // 待收货 keeps only the paid ¥19 order.
        text("¥19").assertExists(); absent("¥11.40"); absent("¥91")
    }
}
