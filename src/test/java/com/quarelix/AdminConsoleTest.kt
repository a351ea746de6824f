package com.quarelix

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quarelix.stub.BOOT_KEY
import com.quarelix.stub.BOOT_PASSWORD
import com.quarelix.stub.BOOT_USER
import com.quarelix.ui.AdminApi
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Exercises the admin console through the app UI, signing into the app first and then into the
 * console with a username, password and login key. Setup steps such as creating invites or
 * merchant applications go straight to AdminApi or a StandInRule user. Each test then checks that
 * the console reflects that setup. The stub boot credentials unlock the console.
 */
@RunWith(RobolectricTestRunner::class)
class AdminConsoleTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Signs into the app, then opens the console entry from the Me tab, scrolling to it first.
     */
    private fun openConsole(phone: String) {
        compose.signIn(phone, standIn)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("管理控制台").performScrollTo().performClick()
    }

    private fun consoleSignIn(user: String, password: String, key: String) {
        compose.onNodeWithText("用户名").performTextInput(user)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录密钥").performTextInput(key)
        compose.onNodeWithText("登录").performScrollTo().performClick()
    }

    /**
     * Waiting for the review centre tab confirms that the console login went through.
     */
    private fun signedInConsole(phone: String) {
        openConsole(phone)
        consoleSignIn(BOOT_USER, BOOT_PASSWORD, BOOT_KEY)
        compose.awaitText("审核中心")
    }

    @Test fun signInWithKeyAndWrongPasswordGetsServerMessage() {
        openConsole("13900000011")
        consoleSignIn(BOOT_USER, "wrong-pass", BOOT_KEY)
        compose.awaitText("用户名或密码错误")
        compose.onNodeWithText("审核中心").assertDoesNotExist()
        // Only the password is cleared and retyped; the username and key typed earlier stay in
        // place, and the second attempt succeeds.
        compose.onNodeWithText("密码").performTextClearance()
        compose.onNodeWithText("密码").performTextInput(BOOT_PASSWORD)
        compose.onNodeWithText("登录").performScrollTo().performClick()
        compose.awaitText("审核中心")
    }

    @Test fun registerWithInviteThenSignIn() {
        openConsole("13900000012")
        // The invite is created outside the UI with a fresh boot login, passing the role and 7 as
        // given.
        val invite = runBlocking { AdminApi.createInvite(AdminApi.login(BOOT_USER, BOOT_PASSWORD, BOOT_KEY), "admin", 7) }
        compose.onNodeWithText("有邀请码？注册管理员").performScrollTo().performClick()
        compose.onNodeWithText("邀请码").performTextInput(invite)
        compose.onNodeWithText("用户名").performTextInput("ops2")
        compose.onNodeWithText("显示名称").performTextInput("运营二号")
        compose.onNodeWithText("密码").performTextInput("secret88")
        compose.onNodeWithText("注册").performScrollTo().performClick()
        compose.awaitText("注册成功，请妥善保存永久登录密钥")
        // The key is the text after the full-width colon: a label of "永久登录密钥：K" yields K.
        val key = compose.onNode(hasText("永久登录密钥：", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("").substringAfter("：")
        // After registering, the username stays filled in, so only the returned key needs typing
        // before login.
        compose.onNodeWithText("ops2").assertExists()
        compose.onNodeWithText("登录密钥").performTextInput(key)
        compose.onNodeWithText("登录").performScrollTo().performClick()
        compose.awaitText("审核中心")
    }

    @Test fun banUserWithReasonThenUnban() {
        signedInConsole("13900000013")
        compose.awaitText("同学0013")
        compose.onNodeWithText("同学0013").performClick()
        compose.onNodeWithText("حظر").performScrollTo().performClick()
        // Banning asks for a reason before confirming.
        compose.onNodeWithText("封禁原因").performTextInput("刷单")
        compose.onNodeWithText("确定封禁").performClick()
        compose.awaitText("已封禁")
        // The normal-status filter hides the banned user, and the all filter shows it again.
        compose.onNodeWithText("正常").performClick()
        compose.gone("同学0013")
        compose.onNodeWithText("全部").performClick()
        compose.awaitText("同学0013")
        compose.onNodeWithText("同学0013").performClick()
        compose.onNodeWithText("رفع الحظر").performScrollTo().performClick()
        // Unbanning removes the banned badge.
        compose.gone("已封禁")
    }

    @Test fun suspendStoreThenResume() {
        signedInConsole("13900000014")
        compose.onNodeWithText("商家").performClick()
        compose.awaitText("明德茶饮铺")
        compose.onNodeWithText("明德茶饮铺").performClick()
        compose.onNodeWithText("停權").performScrollTo().performClick()
        compose.awaitText("已停权")
        // The store is opened again from the list to reach the resume action.
        compose.onNodeWithText("明德茶饮铺").performClick()
        compose.onNodeWithText("恢復").performScrollTo().performClick()
        compose.gone("已停权")
    }

    @Test fun deleteStoreOnlyAfterItsNameIsTyped() {
        signedInConsole("13900000015")
        compose.onNodeWithText("商家").performClick()
        compose.awaitText("数码小铺")
        compose.onNodeWithText("数码小铺").performScrollTo().performClick()
        compose.onNodeWithText("刪除").performScrollTo().performClick()
        // The delete confirm stays disabled until the typed name matches the store name in full:
        // typing the first half keeps it disabled, and appending the rest enables it.
        compose.onNodeWithText("确认删除").assertIsNotEnabled()
        compose.onNodeWithText("店名").performTextInput("数码")
        compose.onNodeWithText("确认删除").assertIsNotEnabled()
        compose.onNodeWithText("店名").performTextInput("小铺")
        compose.onNodeWithText("确认删除").assertIsEnabled().performClick()
        compose.gone("数码小铺")
    }

    @Test fun approveApplicationInReviewCentre() {
        // Another user submits a merchant application before the console opens, so the review
        // centre has something pending.
        runBlocking { standIn.user("13900000026").applyMerchant("阿明水果摊", "13900000026", "卖水果") }
        signedInConsole("13900000016")
        compose.onNodeWithText("审核中心").performClick()
        compose.awaitText("阿明水果摊")
        compose.onNodeWithText("通过").performClick()
        compose.awaitText("暂无待审核")
        compose.onNodeWithText("商家").performClick()
        compose.awaitText("明德茶饮铺")
        // the applicant now owns the store it applied for
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("13900000026", substring = true))
        // The list was just scrolled to the entry showing the applicant's phone, so the applied
        // store name must now be in the tree.
        compose.onNodeWithText("阿明水果摊").assertExists()
    }
}
