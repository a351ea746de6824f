/*
 * Checks that the StandInRule server keeps one state for all accounts: reviews, new products,
 * store penalties, bans, deletions and chats made by one user or an admin reach the others. Tests
 * mix UI steps in MainActivity with HttpApi clients from standIn.user, and the admin is the first
 * of ADMIN_PHONES. Several tests run wholly inside runBlocking and never touch the UI. Helpers
 * here match clickable nodes by text, scroll the first scrollable container, and turn a refused
 * call into its message so refusals are compared by text.
 */
package com.quarelix

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.quarelix.stub.ADMIN_PHONES
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stand-in as one shared server: what one user does there reaches the others (issue 16, and 18's 限时秒杀). */
@RunWith(RobolectricTestRunner::class)
class SharedServerTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun admin() = standIn.user(ADMIN_PHONES.first())
    /**
     * Matching only clickable nodes keeps a label that also appears as plain text elsewhere from
     * making the match ambiguous.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Only the first scrollable container is scrolled, so text inside a later one is not reached.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    /** 购物车 → 去结算(1) → 提交订单 once checkout has loaded. */
    private fun submitOneLineOrder() {
        compose.onNodeWithText("购物车").performClick()
        compose.awaitText("去结算(1)")
        compose.onNodeWithText("去结算(1)").performClick()
        // Checkout enables the submit button only once it has loaded, so the test polls for that
        // before clicking.
        compose.await { runCatching { compose.onNodeWithText("提交订单").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("提交订单").performClick()
    }
    /**
     * Returns the thrown exception's message, or null when the call succeeds.
     */
    private fun refused(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test fun aBuyersReviewIsOneBookForEveryReader() {
        // The buyer of the completed order posts a five-star review with one image path over HTTP.
        val (buyer, orderId) = standIn.completedOrder("13900000161", "13900000162")
        runBlocking {
            val item = buyer.order(orderId).stores.single().items.single()
            buyer.submitReview(orderId, item.id, 5, "芋圆很多下次还来", false, listOf("/uploads/r.png"))
        }
        compose.signIn("13900000161", standIn)
        // The store's owner sees it under 评价管理 in the merchant centre.
        compose.openMerchant("评价管理")
        compose.awaitText("芋圆很多下次还来")
        runBlocking {
            val other = standIn.user("13900000163")
            val r = other.productReviews("p_tea1").items.first()
            assertEquals("芋圆很多下次还来" to listOf("/uploads/r.png"), r.content to r.images)
            val admin = admin()
            // The admin's keyword search finds the same review id.
            assertEquals(r.id, admin.adminReviews("all", "芋圆").single().id)
            admin.adminSetReviewStatus(r.id, "hidden")
            // Hiding removes it from another user's product review list; making it visible again
            // counts it in the total of 3.
            assertTrue(other.productReviews("p_tea1").items.none { it.id == r.id })
            admin.adminSetReviewStatus(r.id, "visible")
            assertEquals(3, other.productReviews("p_tea1").total)
        }
    }

    @Test fun aBuyerFindsFavouritesAndOrdersAnApprovedProduct() {
        standIn.merchant("13900000171")
        val merchant = standIn.user("13900000171")
        // The merchant creates the product and the admin approves it at once, so search can find
        // it.
        val id = runBlocking { merchant.createProduct("抹茶红豆冰沙", 16.0, 10, "", "").also { admin().reviewProduct(it, true) } }
        compose.signIn("13900000172", standIn)
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithText("🔍  搜索商品").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("抹茶")
        click("搜索")
        compose.awaitText("抹茶红豆冰沙")
        compose.onNodeWithText("抹茶红豆冰沙").performClick()
        // The product page loads over HTTP, so scrolling is retried until the SKU button exists.
        compose.await { runCatching { scrollTo("默认规格") }.isSuccess }
        click("收藏")
        compose.awaitText("已收藏")
        click("默认规格")
        click("加入购物车")
        compose.awaitToast("已加入购物车")
        // Two back presses leave the product page and then the search results.
        repeat(2) { compose.onNodeWithContentDescription("返回").performClick() }
        compose.openFromMe("我的收藏")
        compose.awaitText("抹茶红豆冰沙")
        compose.onNodeWithContentDescription("返回").performClick()
        // The cart holds one line, the new product, so the helper's 去结算(1) matches.
        submitOneLineOrder()
        compose.awaitText("订单详情")
        runBlocking {
            assertEquals("抹茶红豆冰沙", merchant.merchantOrders(null, null).single().items.single().title)
            // After the price change, the product no longer shows in another user's search.
            merchant.updateProduct(id, null, 18.0, null, null)
            assertTrue(standIn.user("13900000173").products(null, "抹茶").isEmpty())
        }
    }

    @Test fun aPausedOrDeletedStoreIsNotOffered() = runBlocking {
        val buyer = standIn.user("13900000181").apply { addCart("p_tea1_s1", 1) }
        // The paid order gives st_tea one order to count in the admin list.
        standIn.paidOrder("13900000182")
        val admin = admin()
        admin.adminPenalty("st_tea", "suspend", "违规")
        // A suspended store is gone from both the home store list and the product list.
        assertTrue(buyer.home().stores.none { it.id == "st_tea" } && buyer.products(null, "").none { it.store?.id == "st_tea" })
        val closed = "明德茶饮铺暂停营业，暂不能购买"
        // The cart line added before the suspension is refused at order creation, and a new
        // addition is refused with the same text.
        assertEquals(closed, refused { buyer.createOrder(buyer.addresses().first().id, "") })
        assertEquals(closed, refused { buyer.addCart("p_tea2_s1", 1) })
        // The admin list shows st_tea paused with the one order from paidOrder.
        assertEquals("paused" to 1, admin.adminMerchants().single { it.id == "st_tea" }.let { it.status to it.orders })
        admin.adminDeleteStore("st_snack")
        // A deleted store's page answers with the pause message.
        assertEquals("店铺暂停营业", refused { buyer.store("st_snack") })
    }

    @Test fun aClosedStoresGoodsInTheCartAreRefusedAtCheckoutWithItsMessage() {
        compose.signIn("13900000185", standIn)
        // The suspension comes after sign-in, with the tea already in the cart, so the refusal
        // surfaces at checkout as a toast.
        runBlocking { standIn.user("13900000185").addCart("p_tea1_s1", 1); admin().adminPenalty("st_tea", "suspend", "违规") }
        submitOneLineOrder()
        compose.awaitToast("明德茶饮铺暂停营业，暂不能购买")
    }

    @Test fun aBannedUsersNextCallIsRefusedUntilUnbanned() {
        val id = runBlocking { standIn.user("13900000191").me().id }
        compose.signIn("13900000191", standIn)
        // The ban lands while the app is signed in; the app's next call, adding to the cart, is
        // refused with the reason.
        runBlocking { admin().adminSetUserStatus(id, "banned", "刷单") }
        compose.onNodeWithText("首页").performClick()
        compose.awaitText("为你推荐")
        scrollTo("混合零食大礼包")
        compose.onAllNodesWithText("混合零食大礼包").onFirst().performClick()
        compose.await { runCatching { scrollTo("默认规格") }.isSuccess }
        click("默认规格")
        click("加入购物车")
        compose.awaitToast("账号已被封禁（刷单）")
        // Signing in anew over HTTP is refused with the same reason.
        assertEquals("账号已被封禁（刷单）", refused { standIn.user("13900000191") })
        runBlocking { admin().adminSetUserStatus(id, "active", "") }
        // After unbanning, fetching the cart must succeed; an exception here fails the test.
        runBlocking { standIn.user("13900000191").cart() }
    }

    @Test fun userIdsStayUniqueAfterADelete() = runBlocking {
        val admin = admin()
        val gone = standIn.user("13900000201").me().id
        standIn.user("13900000202")
        // Deleting a user between two sign-ups checks that the next new user does not take a
        // listed id again.
        admin.adminDeleteUser(gone)
        standIn.user("13900000203")
        val ids = admin.adminUsers("").map { it.id }
        assertEquals(ids.distinct(), ids)
    }

    @Test fun contactSellerOnAnOrderOpensTheChatTheOwnerSees() {
        standIn.merchant("13900000211")
        standIn.paidOrder("13900000212")
        compose.signIn("13900000212", standIn)
        compose.openFromMe("我的订单")
        // The paid order's 11.40 identifies it in the buyer's order list.
        compose.awaitText("¥11.40")
        compose.onAllNodesWithText("¥11.40").onFirst().performClick()
        compose.awaitText("联系卖家")
        compose.onNodeWithText("联系卖家").performClick()
        compose.awaitText("说点什么…")
        compose.onNodeWithText("说点什么…").performTextInput("什么时候送到")
        compose.onNodeWithText("发送").performClick()
        // The store owner must see exactly one conversation, ending with the message sent.
        compose.await { runBlocking { standIn.user("13900000211").conversations() }.singleOrNull()?.lastContent == "什么时候送到" }
    }

    @Test fun onlyTheStoresOwnersSeeItsSideOfAChat() = runBlocking {
        standIn.merchant("13900000221")
        val buyer = standIn.user("13900000222")
        // The buyer opens a chat with st_tea and writes; its owner has one unread message, while
        // an account without the store sees no conversations.
        buyer.sendMessage(buyer.openConversation("st_tea", null), "在吗")
        assertEquals(1, standIn.user("13900000221").unreadCount())
        assertTrue(standIn.user("13900000223").conversations().isEmpty())
    }

    @Test fun aUserWithoutAStoreIsOfferedToOpenOne() {
        compose.signIn("13900000231", standIn)
        compose.openMerchant()
        // A fresh account without a store is offered 申请开店 in the merchant centre.
        compose.awaitText("你还没有店铺")
        compose.onNodeWithText("申请开店").assertExists()
    }

    @Test fun theHomeListsDiscountedProductsUnderFlashSale() {
        compose.signIn("13900000241", standIn)
        compose.onNodeWithText("首页").performClick()
        compose.awaitText("为你推荐")
        // The section heading is reached first, then the product listed under it.
        scrollTo("限时秒杀")
        // a little-sold product is not among the six recommended: only the flash-sale list shows it
        scrollTo("高等数学 第七版 上册")
        compose.onNodeWithText("九成新 · 无笔记").assertExists()
    }
}
