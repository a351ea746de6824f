/*
 * Signs in against StandInRule and checks signing out, the Me tab's connection test, email
 * binding, and WeChat sign-in followed by phone binding. The server rule wraps the compose rule,
 * so the server is up before the activity starts. The WeChat test registers a package with a
 * signing certificate so the app treats WeChat as installed. It then hands the code to
 * WeChatAuth.onCallback and moves the compose main clock on so the login screen polls and picks it
 * up. Codes for phone and email come back from the server through the UI, and buttons are awaited
 * until they are enabled.
 */
package com.quarelix

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.quarelix.wxapi.WeChatAuth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        // After logout the login screen shows again.
        compose.onNodeWithText("还没有账号？").assertExists()
    }

    @Test fun testConnectionReportsBothWays() {
        compose.signIn("13900000002", standIn)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("测试连接").performScrollTo().performClick()
        compose.awaitText("连接成功")
        // The address field shows standIn.url; clearing it and typing another address makes the
        // same button report failure.
        compose.onNodeWithText(standIn.url).performTextClearance()
        compose.onNodeWithText("服务器地址").performScrollTo()
        // The first editable node after scrolling is taken as the address field.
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
        // The confirm button is enabled once the code request finishes on an IO thread, so the
        // test polls for it.
        compose.await { runCatching { compose.onNodeWithText("确认绑定").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("确认绑定").performClick()
        // The bound address appears on the Me tab.
        compose.awaitText("lin@campus.example")
    }

    @Test fun weChatSignInBindsThePhoneThenShowsMe() {
        // WeChat installed (its package and signing certificate); its answer is handed on as WXEntryActivity does
        shadowOf(compose.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"; signatures = arrayOf(Signature(WECHAT_CERT))
        })
        // signIn is not used here, so the base URL is saved directly on the UI thread.
        compose.runOnUiThread { androidx.lifecycle.ViewModelProvider(compose.activity)[AppViewModel::class.java].saveBaseUrl(standIn.url) }
        compose.onNodeWithText("微信一键登录或注册").performScrollTo().performClick()
        compose.awaitText("等待微信授权…")
        // The code reaches WeChatAuth as the callback activity would hand it on.
        WeChatAuth.onCallback("wx-code-1", null)
        compose.mainClock.advanceTimeBy(600)  // the login screen's next poll
        // The new WeChat account must bind a phone before the app signs it in.
        compose.awaitText("绑定手机号")
        compose.onNodeWithText("手机号").performTextInput("13900000004")
        compose.onNodeWithText("获取验证码").performClick()
        // The bind button is enabled once the code request finishes, so the test polls for it.
        compose.await { runCatching { compose.onNodeWithText("绑定").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("绑定").performClick()
        compose.awaitToast("手机号绑定成功")
        compose.onNodeWithText("我的").performClick()
        // After binding, the Me tab shows the bound phone.
        compose.awaitText("13900000004")
    }

    private companion object {
        /**
         * Given as hex to Signature, which takes the certificate bytes from that string.
         */
        const val WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
