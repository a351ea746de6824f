/*
 * Covers the merchant centre against StandInRule: applying to open a store, publishing a product
 * through review, editing it, shelving, archiving and deleting it, shipping with CSV export,
 * settling into the wallet and delivery settings. A second class covers replying to a review.
 * Admin and buyer steps are direct calls on users from standIn.user, mixed in between UI steps.
 * The UI moves between pages through back presses run on the UI thread, after which a page is
 * reopened.
 */
package com.quarelix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quarelix.stub.ADMIN_PHONES
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MerchantCentreTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * As the outer rule, StandInRule is set up before MainActivity launches and torn down after
     * it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun approvedApplicationOpensTheStoreItNames() {
        compose.signIn("13900000011", standIn)
        compose.openMerchant("申请入驻")
        compose.awaitText("提交申请")
        compose.onNodeWithText("店铺名称").performTextInput("东门烤红薯")
        compose.onNodeWithText("联系方式").performTextInput("13900000011")
        compose.onNodeWithText("提交申请").performClick()
        compose.awaitText("审核中")
        compose.onNodeWithText("东门烤红薯").assertExists()
        val admin = standIn.user(ADMIN_PHONES.first())
        runBlocking {
            // The single pending application is approved. The applicant then creates 蜜薯, and
            // reviewProduct approves it using the id that createProduct returned.
            admin.reviewApplication(admin.adminApplications().single().id, true, "")
            admin.reviewProduct(standIn.user("13900000011").createProduct("蜜薯", 6.0, 10, ""), true)
            val buyer = standIn.user("13900000018")
            // The buyer finds the product by title, buys its only SKU to its first address and
            // pays, giving the new store one order to ship.
            buyer.addCart(buyer.products(null, "蜜薯").single().skus.single().id, 1)
            buyer.pay(buyer.createOrder(buyer.addresses().first().id, "").orderId)
            assertEquals(1, admin.adminMerchants().single { it.name == "东门烤红薯" }.products)
        }
        // Two back presses leave the application pages. The merchant centre is then opened again
        // and shows one store with one order to ship.
        repeat(2) { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        compose.openMerchant()
        compose.awaitText("共 1 家店铺 · 待发货 1 单")
        compose.onNodeWithText("东门烤红薯").assertExists()
    }

    @Test fun productPublishEditShelfArchiveRestoreDelete() {
        standIn.merchant("13900000012")
        compose.signIn("13900000012", standIn)
        compose.openMerchant("商品管理")
        compose.awaitText("＋ 发布新商品")
        compose.onNodeWithText("＋ 发布新商品").performClick()
        compose.onNodeWithText("商品名称").performTextInput("桂花拿铁")
        compose.onNodeWithText("价格（元）").performTextInput("12")
        compose.onNodeWithText("库存").performTextInput("5")
        compose.onNodeWithText("上传封面").performClick()
        // An 8×8 PNG written to the cache dir serves as the picked image. Its file URI is
        // delivered as the result of the activity that 上传封面 started.
        val picked = File(compose.activity.cacheDir, "cover.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        // receiveResult runs on the UI thread because it delivers the result into the activity.
        compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        compose.awaitText("封面已就绪")
        compose.onNodeWithText("发布").performClick()
        compose.awaitText("审核中")
        compose.onNodeWithText("桂花拿铁").assertExists()
        runBlocking {
            val admin = standIn.user("13900000099")
            val p = admin.adminProducts().single { it.title == "桂花拿铁" }
            admin.reviewProduct(p.id, true)
            // After upload, the stored cover is a path under /uploads/ rather than the local file
            // URI.
            assertTrue(standIn.user("13900000012").merchantProducts("st_tea").first().cover.startsWith("/uploads/"))
        }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("商品管理").performClick()
        compose.awaitText("在售")
        compose.onAllNodesWithText("编辑")[0].performClick()
        // The price field is found by its current text 12 and cleared, then 15 is typed into it.
        compose.onNodeWithText("12").performTextClearance()
        compose.onNodeWithText("价格（元）").performTextInput("15")
        compose.onNodeWithText("保存").performClick()
        compose.awaitText("¥15 · 库存 5 · 已售 0")
        // a price change goes back to review: approved again, it is back on sale
        runBlocking { standIn.user("13900000099").run { reviewProduct(adminProducts().single { it.title == "桂花拿铁" }.id, true) } }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("商品管理").performClick()
        compose.awaitText("¥15 · 库存 5 · 已售 0")
        // 下架 then 删除 on the shelved product takes it off the list, but it is still found under
        // 查看已归档.
        compose.onAllNodesWithText("下架")[0].performClick()
        compose.awaitText("已下架")
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.onNodeWithText("确定删除").performClick()
        compose.gone("桂花拿铁")
        compose.onNodeWithText("查看已归档").performClick()
        compose.awaitText("已归档")
        compose.onNodeWithText("申请重新上架").performClick()
        compose.awaitText("审核中")
        // Each pass deletes the first row and waits for the confirm dialog to close. After two
        // passes no 桂花拿铁 row is left.
        repeat(2) {
            compose.onAllNodesWithText("删除")[0].performClick()
            compose.onNodeWithText("确定删除").performClick()
            compose.gone("确定删除")
        }
        compose.gone("桂花拿铁")
        // The check is repeated through merchantProducts with true as the second argument: no
        // product with this title remains.
        assertTrue(runBlocking { standIn.user("13900000012").merchantProducts("st_tea", true) }.none { it.title == "桂花拿铁" })
    }

    @Test fun paidOrderIsShippedAndOrdersExportAsCsv() {
        standIn.merchant("13900000013")
        val (buyer, orderId) = standIn.paidOrder("13900000023")
        compose.signIn("13900000013", standIn)
        compose.openMerchant("订单与发货")
        compose.awaitText("立即发货")
        compose.onNodeWithText("招牌珍珠奶茶").assertExists()
        compose.onNodeWithText("立即发货").performClick()
        compose.awaitText("已发货")
        // Status is kept per store: the buyer's order has a single store entry, now shipped.
        assertEquals("shipped", runBlocking { buyer.order(orderId) }.stores.single().status)

        compose.onNodeWithText("导出 CSV").performClick()
        val csv = compose.sharedCsv()
        // The exported CSV must contain this order's number and its new status.
        assertTrue(csv.contains(runBlocking { buyer.order(orderId) }.orderNo) && csv.contains("shipped"))
    }

    @Test fun settlingMovesCompletedOrdersToTheWallet() {
        standIn.completedOrder("13900000014", "13900000024")
        compose.signIn("13900000014", standIn)
        compose.openMerchant("结算")
        // Worked example: one completed ¥11.40 order waits to settle. The wallet shows 200 before
        // and 211.40 after.
        compose.awaitText("立即结算 ¥11.40")
        compose.onNodeWithText("¥200", substring = true).assertExists()
        compose.onNodeWithText("立即结算 ¥11.40").performClick()
        compose.awaitText("¥211.40")
        assertEquals(211.4, runBlocking { standIn.user("13900000014").wallet() }.balance, 0.001)
    }

    @Test fun checkoutOffersTheSavedDelivery() {
        standIn.merchant("13900000016")
        compose.signIn("13900000016", standIn)
        compose.openMerchant("配送设置")
        compose.onNodeWithText("配送费（元）").performTextClearance()
        compose.onNodeWithText("配送费（元）").performTextInput("2.5")
        // 校园自提 and 商家配送 are on, 快递 off
        compose.onNodeWithText("保存设置").performClick()
        compose.awaitToast("已保存")
        // opened again, the screen shows what was saved, and saving keeps it
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("配送设置").performClick()
        // The saved fee of 2.5 is shown again as 2.50.
        compose.awaitText("2.50")
        // Clearing the recorded toasts means the next check needs a second 已保存 and cannot match
        // the first one.
        org.robolectric.shadows.ShadowToast.reset()
        compose.onNodeWithText("保存设置").performClick()
        compose.awaitToast("已保存")
        runBlocking {
            val b = standIn.user("13900000026").apply { addCart("p_tea1_s1", 1) }
            // Worked example: merchant delivery carries the saved 2.5 fee, and pickup carries 0.0.
            assertEquals(listOf(2.5, 0.0), listOf("merchant", "pickup").map { b.preview(null, it).groups.single().deliveryFee })
            val addr = b.addresses().first().id
            // Express was left off, so creating an order with it fails with this message.
            assertEquals("明德茶饮铺未开通快递", runCatching { b.createOrder(addr, "", null, "express") }.exceptionOrNull()?.message)
            val o = b.createOrder(addr, "", null, "merchant")
            // Worked example: tea at 9.90 plus 2.5 delivery gives 12.4. pay returns the balance,
            // 200 − 12.4 = 187.6.
            assertEquals(12.4, o.payAmount, 0.001)
            assertEquals(187.6, b.pay(o.orderId), 0.001)
        }
    }
}

/**
 * Runs on the default screen size, unlike the class above, so the reply button is reached by
 * scrolling.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantReviewsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun replyShowsOnTheProductsReviews() {
        standIn.merchant("13900000015")
        compose.signIn("13900000015", standIn)
        compose.openMerchant("评价管理")
        compose.awaitText("修改回复")
        compose.onNode(androidx.compose.ui.test.hasScrollToNodeAction()).performScrollToNode(androidx.compose.ui.test.hasText("回复评价"))
        compose.onNodeWithText("回复评价").performClick()
        compose.onNodeWithText("回复内容").performTextInput("谢谢反馈，会更快出餐")
        compose.onNodeWithText("提交回复").performClick()
        compose.awaitToast("回复成功")
        val page = runBlocking { standIn.user("13900000025").productReviews("p_tea1") }
        // The reply is read back from a buyer's view of p_tea1's reviews, on review rv_demo_2.
        assertEquals("谢谢反馈，会更快出餐", page.items.single { it.id == "rv_demo_2" }.merchantReply)
    }
}
