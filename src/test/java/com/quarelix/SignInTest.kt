package com.quarelix

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun phoneLoginThenLogout() {
        compose.signIn("13900000001", standIn)
        compose.onNodeWithText("我的").performClick()
        compose.awaitText("13900000001")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.onNodeWithText("还没有账号？").assertExists()
    }

    @Test fun testConnectionReportsBothWays() {
        compose.signIn("13900000002", standIn)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("测试连接").performScrollTo().performClick()
        compose.awaitText("连接成功")
        compose.onNodeWithText(standIn.url).performTextClearance()
        compose.onNodeWithText("服务器地址").performScrollTo()
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextInput("http://127.0.0.1:9")
        compose.onNodeWithText("测试连接").performScrollTo().performClick()
        compose.awaitText("连接失败")
    }

    @Test fun emailBindingWithTheCodeItWasSent() {
        compose.signIn("13900000003", standIn)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("绑定邮箱").performScrollTo().performClick()
        compose.onNodeWithText("邮箱").performTextInput("lin@campus.example")
        compose.onNodeWithText("获取验证码").performClick()
        compose.await { runCatching { compose.onNodeWithText("确认绑定").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("确认绑定").performClick()
        compose.awaitText("lin@campus.example")
    }
}
