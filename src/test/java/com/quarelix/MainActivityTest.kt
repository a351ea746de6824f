/*
 * Checks what is reached right after launch: the login screen, demo mode with student
 * verification, and binding a phone under 账号安全. The first test writes the login screen to a PNG
 * file and asserts that the file is not empty. The others read the AppViewModel's screen stack or
 * the texts the UI shows.
 */
package com.quarelix

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.view.captureToBitmapAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Also the README's start command: saves the first screen to target/screenshots/start.png. */
    @Test fun firstScreenIsLogin() {
        compose.onNodeWithText("明德校园购").assertExists()
        // With no phone entered yet, the code button is disabled.
        compose.onNodeWithText("获取验证码").assertIsNotEnabled()
        // NATIVE graphics mode on the class lets the capture render real pixels. The test waits at
        // most 10 seconds for the bitmap.
        val bitmap = compose.activity.window.decorView.captureToBitmapAsync().get(10, TimeUnit.SECONDS)
        // The relative path resolves against the working directory of the run, and any missing
        // folders are created.
        val png = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
    }

    @Test fun demoModeThenStudentVerificationPops() {
        compose.onNodeWithText("先逛逛 · 离线体验").performScrollTo().performClick()
        compose.onNodeWithText("演示模式 · 数据仅存本机").assertExists()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("学生认证").performScrollTo().performClick()
        compose.onNodeWithText("公开考号（8 位）").performTextInput("25020219")
        compose.onNodeWithText("真实姓名").performTextInput("王同学")
        compose.onNodeWithText("提交认证").performClick()
        compose.waitForIdle()
        // After submitting, no pushed screen is left on the ViewModel's stack, and the verified
        // name shows on 我的.
        assertEquals(emptyList<Screen>(), ViewModelProvider(compose.activity)[AppViewModel::class.java].stack)
        compose.onNodeWithText("已认证学生 · 王同学").assertExists()
    }

    /** A phone bound later under 「账号安全」 on 我的 (demo mode's code fills itself in). */
    @Test fun phoneIsBoundUnderAccountSecurity() {
        compose.onNodeWithText("先逛逛 · 离线体验").performScrollTo().performClick()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("账号安全").performScrollTo().performClick()
        compose.onNodeWithText("手机号").performTextInput("13900000301")
        compose.onNodeWithText("获取验证码").performClick()
        // runCatching turns the failing assertion into false, so the wait polls until 绑定 becomes
        // enabled.
        compose.await { runCatching { compose.onNodeWithText("绑定").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("绑定").performClick()
        compose.awaitToast("手机号绑定成功")
        // 绑定手机号 disappearing means the bind form has closed, after which the bound number is
        // shown.
        compose.gone("绑定手机号")
        compose.awaitText("13900000301")
    }
}
