/*
 * Checks the merchant data dashboard against users seeded through StandInRule. Two paid orders
 * must show in the 7-day total, today's total and the CSV export. A buyer's tracked view and dwell
 * time must show as views and average stay next to a low-stock product.
 */
package com.quarelix

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MerchantDashboardTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun sevenDaysShowThePaidTotalAndExportAsCsv() {
        standIn.merchant("13900000016")
        standIn.paidOrder("13900000026")
        standIn.paidOrder("13900000027")
        compose.signIn("13900000016", standIn)
        compose.openMerchant("数据看板")
        // Worked example: two paid orders of ¥11.40 each give ¥22.80 and 2 orders, both still
        // waiting to ship.
        compose.awaitText("¥22.80")
        // The range runs from six days ago to today inclusive, which is 7 days.
        compose.onNodeWithText("${LocalDate.now().minusDays(6)} ~ ${LocalDate.now()} · 7 天成交额").assertExists()
        compose.onNodeWithText("2 单 · 今日 ¥22.80 / 2 单 · 待发货 2").assertExists()

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("导出 CSV"))
        compose.onNodeWithText("导出 CSV").performClick()
        val csv = compose.sharedCsv()
        // Passing csv as the message prints the whole export if the row is missing.
        assertTrue(csv, csv.contains("${LocalDate.now()},明德茶饮铺,22.8,2,"))
    }

    @Test fun aBuyersProductViewShowsAsViewsAndHeatBesideLowStock() {
        standIn.merchant("13900000017")
        kotlinx.coroutines.runBlocking {
            // The 3 passed here is what the dashboard later shows as 库存 3 beside 杨枝甘露.
            standIn.user("13900000017").updateProduct("p_tea2", null, null, 3, null)
            val buyer = standIn.user("13900000028")
            // trackView returns an id for the visit, non-null here. trackDwell adds 30_000 ms to
            // it, which is shown as 30 seconds.
            buyer.trackDwell(buyer.trackView("product", "p_tea1", "visitor-28")!!, 30_000)
            val csv = standIn.user("13900000017").exportDashboard().csv
            // Today's row has 0.0 revenue, 0 orders, 1 view and 30.0 seconds, since nothing was
            // bought.
            assertTrue(csv, csv.contains("${LocalDate.now()},明德茶饮铺,0.0,0,1,30.0,1.5"))
        }
        compose.signIn("13900000017", standIn)
        compose.openMerchant("数据看板")
        compose.awaitText("浏览量")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("1 次浏览 · 30 秒"))
        compose.onNodeWithText("商品热度 · 平均停留 30 秒").assertExists()
        compose.onNodeWithText("招牌珍珠奶茶").assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("库存 3"))
        compose.onNodeWithText("杨枝甘露").assertExists()
    }
}
