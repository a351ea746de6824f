/*
 * Walks the shop screens of MainActivity in the offline demo, with no server: @Before enters it
 * from the login screen, and each test moves through home, category, search, product, store and
 * chat screens by visible text. Toasts are read from Robolectric's ShadowToast. The cart count is
 * read from AppViewModel, since the navigation badge exposes no semantics. The products, stores
 * and reviews checked are those the offline demo shows.
 */
package com.quarelix

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Before
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun demo() {
        // The offline entry sits below the login form, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("先逛逛 · 离线体验").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Matching only clickable nodes avoids plain text with the same label.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun scrollTo(text: String) {
        // The home list shows once its cache is written on an IO thread, which waitForIdle does not wait for.
        compose.await { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    }
    /**
     * Waits for idle so the last click's toast has been posted, then returns the newest toast's
     * text.
     */
    private fun toast(): String { compose.waitForIdle(); return ShadowToast.getTextOfLatestToast() }
    private fun openSnackPack() { scrollTo("混合零食大礼包"); compose.onNodeWithText("混合零食大礼包").performClick() }

    @Test fun homeListsProductsAndOpensOne() {
        openSnackPack()
        // 商品详情 can appear more than once, so only the first match is checked.
        compose.onAllNodesWithText("商品详情").onFirst().assertExists()
        compose.onNodeWithText("12 种口味随机").assertExists()
    }

    @Test fun moreSwitchesToCategoryTab() {
        // 更多 on the home page switches to the category tab, whose tea category then shows.
        scrollTo("更多")
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("🥤 奶茶饮品").assertExists()
    }

    @Test fun categoryShowsItsProducts() {
        compose.onNodeWithText("分类").performClick()
        compose.onNodeWithText("🎧 数码配件").performScrollTo().performClick()
        compose.onNodeWithText("Type-C 快充线 1.5m").assertExists()
        // A product from another category must not be listed.
        compose.onNodeWithText("招牌珍珠奶茶").assertDoesNotExist()
    }

    @Test fun categoryTileOpensItsCategory() {
        // The home tile renders after the home list loads, so the test waits for it.
        compose.awaitText("数码配件")
        compose.onNodeWithText("数码配件").performClick()
        compose.onNodeWithText("Type-C 快充线 1.5m").assertExists()
        compose.onNodeWithText("招牌珍珠奶茶").assertDoesNotExist()
    }

    @Test fun searchShowsMatchesKeepsHistoryAndRejectsEmpty() {
        compose.onNodeWithText("🔍  搜索商品").performClick()
        // Searching with an empty box is refused by a toast, and the hot searches stay shown.
        click("搜索")
        assertEquals("请输入搜索关键词", toast())
        compose.onNodeWithText("热门搜索").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("键盘")
        click("搜索")
        compose.onNodeWithText("机械键盘 87 键").assertExists()
        compose.onNodeWithText("蓝牙耳机 半入耳").assertDoesNotExist()
        // After leaving and reopening search, the keyword is kept as history and clicking it
        // searches again.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("🔍  搜索商品").performClick()
        compose.onNodeWithText("搜索历史").assertExists()
        click("键盘")
        compose.onNodeWithText("机械键盘 87 键").assertExists()
    }

    @Test fun addTwoOfASkuToCartShowsBadge() {
        openSnackPack()
        // Scrolling to the stepper puts the SKU and ＋ buttons on screen; one SKU click plus one ＋
        // gives a quantity of 2.
        scrollTo("＋")
        click("默认规格")
        click("＋")
        click("加入购物车")
        assertEquals("已加入购物车", toast())
        compose.onNodeWithContentDescription("返回").performClick()
        // NavigationBarItem clears its icon's semantics, so the badge cannot be read from the UI.
        assertEquals(2, ViewModelProvider(compose.activity)[AppViewModel::class.java].cartCount)
    }

    @Test fun favouriteOnAndOff() {
        openSnackPack()
        click("收藏")
        compose.onNodeWithText("已收藏").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        // Reopening the product shows the favourite kept; clicking it again removes it.
        openSnackPack()
        click("已收藏")
        assertEquals("已取消收藏", toast())
        compose.onNode(hasText("收藏") and hasClickAction()).assertExists()
    }

    @Test fun storePageListsItsProducts() {
        openSnackPack()
        // The store link is below the fold on the product page.
        scrollTo("进店看看 ›")
        compose.onNodeWithText("进店看看 ›").performClick()
        compose.onAllNodesWithText("宿舍零食仓").onFirst().assertExists()
        scrollTo("当季砂糖橘 3 斤")
        compose.onNodeWithText("当季砂糖橘 3 斤").assertExists()
        // Only that store's products are listed.
        compose.onNodeWithText("机械键盘 87 键").assertDoesNotExist()
    }

    @Test fun productDetailListsItsReviews() {
        compose.onNodeWithText("分类").performClick()
        compose.onNodeWithText("🥤 奶茶饮品").performScrollTo().performClick()
        compose.onNodeWithText("招牌珍珠奶茶").performClick()
        // The product's reviews are below the fold; scrolling to one brings the other into the
        // tree too.
        scrollTo("味道不错，就是等的时间有点久")
        compose.onNodeWithText("珍珠很 Q，甜度刚好，配送也快！").assertExists()
    }

    @Test fun contactSellerOpensChatWithStore() {
        openSnackPack()
        click("联系卖家")
        // The chat replaces the product page, so its add-to-cart button is gone and the store name
        // shows.
        compose.onNodeWithText("加入购物车").assertDoesNotExist()
        compose.onAllNodesWithText("宿舍零食仓").onFirst().assertExists()
    }
}
