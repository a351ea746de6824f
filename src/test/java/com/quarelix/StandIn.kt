package com.quarelix

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.quarelix.data.HttpApi
import com.quarelix.stub.StandInServer
import com.quarelix.stub.start
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the backend stand-in on a free loopback port for each test. Use as the outer rule:
 * `RuleChain.outerRule(standIn).around(compose)`, then `compose.signIn(phone, standIn)`.
 */
class StandInRule(
    private val releaseFile: java.io.File? = null, private val versionCode: Int = 2,
    private val releaseSha256: String? = null, private val releaseDelayMs: Long = 0, private val releaseForce: Boolean = false,
) : ExternalResource() {
    lateinit var server: StandInServer
    val url get() = "http://127.0.0.1:${server.port}"

    override fun before() {
        server = start(0, releaseFile, versionCode, releaseSha256 = releaseSha256, releaseDelayMs = releaseDelayMs, releaseForce = releaseForce)
    }

    override fun after() = server.stop()
}

/** Signs in on the login screen with the development code the stand-in hands back. */
fun AndroidComposeTestRule<*, *>.signIn(phone: String, standIn: StandInRule) {
    // The server address setting, as on the Me tab, pointed at this test's stand-in.
    runOnUiThread { ViewModelProvider(activity as MainActivity)[AppViewModel::class.java].saveBaseUrl(standIn.url) }
    onNodeWithText("手机号").performTextInput(phone)
    onNodeWithText("获取验证码").performClick()
    await { runCatching { onNodeWithText("登录").performScrollTo().assertIsEnabled() }.isSuccess }
    onNodeWithText("登录").performClick()
    awaitText("我的")
}

/**
 * Waits in real time for what the app does on its IO threads (HttpApi), letting the UI idle
 * between checks; fails after about 20 seconds.
 */
fun AndroidComposeTestRule<*, *>.await(condition: () -> Boolean) {
    repeat(200) { waitForIdle(); if (condition()) return; Thread.sleep(100) }
    throw AssertionError("condition not met in time")
}

fun AndroidComposeTestRule<*, *>.awaitText(text: String) =
    await { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the latest toast reads [text]. */
fun AndroidComposeTestRule<*, *>.awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }

/** An entry of the Me tab. */
fun AndroidComposeTestRule<*, *>.openFromMe(entry: String) {
    onNodeWithText("我的").performClick()
    onNodeWithText(entry).performScrollTo().performClick()
}

/** Signs [phone] in and opens 校园钱包. */
fun AndroidComposeTestRule<*, *>.openWallet(phone: String, standIn: StandInRule) {
    signIn(phone, standIn)
    openFromMe("校园钱包")
}

/** Asks to withdraw [amount] on the wallet page. */
fun AndroidComposeTestRule<*, *>.withdraw(amount: String) {
    onNodeWithText("提现").performClick()
    onNodeWithText("提现金额").performTextInput(amount)
    onNodeWithText("提交申请").performClick()
}

/** Waits for the activity the app starts with [action]; one started before it (a permission request) is passed over. */
fun AndroidComposeTestRule<*, *>.awaitStarted(action: String): Intent {
    var started: Intent? = null
    await {
        started = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }
        started != null
    }
    return started!!
}

/** The CSV the app shares: a chooser around ACTION_SEND of a FileProvider file in the cache. */
fun AndroidComposeTestRule<*, *>.sharedCsv(): String {
    val share = awaitStarted(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, share.action)
    val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("com.quarelix.fileprovider", uri.authority)
    return File(activity.cacheDir, uri.lastPathSegment!!).readText()
}

/** Waits until no node shows [text]. */
fun AndroidComposeTestRule<*, *>.gone(text: String) = await { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

/** Other users act over HTTP: a signed-in HttpApi for [phone]. */
fun StandInRule.user(phone: String): HttpApi = runBlocking {
    val guest = HttpApi(url, null)
    HttpApi(url, guest.login(phone, guest.sendCode(phone)!!).token)
}

/** [phone] applies and an admin approves: the stand-in gives it 明德茶饮铺 (st_tea). */
fun StandInRule.merchant(phone: String) = runBlocking {
    user(phone).applyMerchant("明德茶饮铺", phone, "奶茶")
    val admin = user("13900000099")
    admin.reviewApplication(admin.adminApplications().first { it.phone == phone }.id, true, "")
}

/** A buyer's paid order of one 招牌珍珠奶茶 (st_tea); returns (buyer, order id). */
fun StandInRule.paidOrder(phone: String): Pair<HttpApi, String> = runBlocking {
    val b = user(phone)
    b.addCart("p_tea1_s1", 1)
    val id = b.createOrder(b.addresses().first().id, "").orderId
    b.pay(id)
    b to id
}

/** [merchantPhone] gets 明德茶饮铺 and ships [buyerPhone]'s paid order, which the buyer receives; returns (buyer, order id). */
fun StandInRule.completedOrder(merchantPhone: String, buyerPhone: String): Pair<HttpApi, String> {
    merchant(merchantPhone)
    val (buyer, id) = paidOrder(buyerPhone)
    runBlocking { user(merchantPhone).run { ship(merchantOrders(null, "paid").single().id) }; buyer.confirm(id) }
    return buyer to id
}

/** The merchant centre from the Me tab. */
fun AndroidComposeTestRule<*, *>.openMerchant(entry: String? = null) {
    openFromMe("商家中心")
    if (entry != null) onNodeWithText(entry).performClick()
}
