/*
 * UI tests run MainActivity under Robolectric against a StandInRule server that may publish a
 * release, and follow the update flow through checking, downloading, pausing, resuming, verifying
 * and installing. Each class configures its server once in a field. Its RuleChain starts that
 * server before the Compose rule launches the activity, so the app's first requests already reach
 * it. releaseZip builds the release file and openUpdateCheck navigates to the check page.
 */
package com.quarelix

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A release file for the stand-in: a valid ZIP (so "PK" magic) of about [kb] KB in a temp folder. */
private fun releaseZip(kb: Int): File {
    val f = File(Files.createTempDirectory("release").toFile(), "app-release.apk").apply { deleteOnExit() }
    ZipOutputStream(f.outputStream()).use { z ->
        z.putNextEntry(ZipEntry("classes.dex")); z.write(kotlin.random.Random(7).nextBytes(kb * 1024)); z.closeEntry()
    }
    return f
}

/** Signs in, opens 我的 → 检查更新. */
private fun openUpdateCheck(compose: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>) {
    compose.onNodeWithText("我的").performClick()
    compose.onNodeWithText("检查更新").performScrollTo().performClick()
}

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val standIn = StandInRule()  // nothing published
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes the server the outer rule, so it is up before the activity starts and torn
     * down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun nothingPublishedIsLatest() {
        compose.signIn("13900000201", standIn)
        openUpdateCheck(compose)
        compose.awaitText("已是最新版本")
        compose.onNodeWithText("当前 v1.0（1）").assertExists()
    }

    @Test fun checkPageHasOneHeader() {
        compose.signIn("13900000206", standIn)
        openUpdateCheck(compose)
        compose.awaitText("已是最新版本")
        // Exactly one node carries the title text, so the page header is not doubled; the back
        // arrow then returns to the page listing 我的订单.
        compose.onAllNodesWithText("检查更新").assertCountEquals(1)
        compose.onNodeWithText("‹").performClick()
        compose.awaitText("我的订单")
    }

    @Test fun nothingListeningFailsWithTheNetworkMessage() {
        compose.signIn("13900000202", standIn)
        compose.onNodeWithText("我的").performClick()
        // The address field is found by its current text, the server's URL, and cleared so the new
        // address replaces it rather than being appended.
        compose.onNodeWithText(standIn.url).performScrollTo().performTextClearance()
        // After clearing, the first editable field is taken as the address field; the new address
        // is a local port with nothing listening.
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextInput("http://127.0.0.1:9")
        compose.onNodeWithText("保存地址").performScrollTo().performClick()
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        compose.awaitText("网络连接失败，请检查网络")
        compose.onNodeWithText("重新检查").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateDownloadTest {
    // 1 MB served 64 KB per 100 ms, so a download can be caught half way.
    private val standIn = StandInRule(releaseZip(1024), versionCode = 2, releaseDelayMs = 100)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun newerReleaseDownloadsAndInstallsThroughTheFileProvider() {
        compose.signIn("13900000203", standIn)
        // No navigation is needed: the newer release is offered right after sign-in.
        compose.awaitText("发现新版本 v2.0")
        compose.onNodeWithText("立即更新").performClick()
        compose.awaitText("下载完成")
        compose.onNodeWithText("安装新版本").performClick()
        val intent = compose.awaitStarted(Intent.ACTION_VIEW)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The package is served from the app cache as a content URI under the FileProvider
        // authority, and the read grant lets the installer open it.
        assertEquals("content://com.quarelix.fileprovider/cache/update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun cancelClosesTheDialogAndThePageOffersAgain() {
        compose.signIn("13900000207", standIn)
        compose.awaitText("发现新版本 v2.0")
        compose.onNodeWithText("立即更新").performClick()
        compose.onNodeWithText("取消").performClick()
        // Cancelling closes the dialog without leaving a check in progress; the same release is
        // then offered again from the check page.
        compose.gone("取消")
        compose.onNodeWithText("正在检查更新…").assertDoesNotExist()
        openUpdateCheck(compose)
        compose.awaitText("发现新版本 v2.0")
        compose.onNodeWithText("立即更新").performClick()
        // Waiting until the button is gone makes sure the download has started before it is
        // cancelled; the button must come back afterwards.
        compose.gone("立即更新")
        compose.onNodeWithText("取消").performClick()
        compose.awaitText("立即更新")
    }

    @Test fun pausedDownloadResumesFromItsOffset() {
        compose.signIn("13900000204", standIn)
        compose.awaitText("发现新版本 v2.0")
        compose.onNodeWithText("立即更新").performClick()
        // Collects the text of every node containing %, and waits for one ending in % other than
        // 0%, meaning bytes have arrived.
        compose.await {  // under way: a percentage above 0 is shown
            compose.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes()
                .map { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() }
                .any { it.endsWith("%") && it != "0%" }
        }
        compose.onNodeWithText("暂停").performClick()
        compose.awaitText("已暂停")
        Thread.sleep(600)  // the running request notices the pause at its next 64 KB
        compose.onNodeWithText("继续").performClick()
        compose.awaitText("下载完成")
        // Each recorded Range header looks like bytes=N-, so for bytes=65536- the start is 65536;
        // a start above 0 shows the resume asked only for the remainder.
        val from = standIn.server.releaseRanges.map { it.removePrefix("bytes=").removeSuffix("-").toLong() }
        assertTrue("ranges: ${standIn.server.releaseRanges}", from.any { it > 0 })
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateChecksumTest {
    /**
     * The declared digest does not match the served file, so verification must fail.
     */
    private val standIn = StandInRule(releaseZip(8), versionCode = 2, releaseSha256 = "0".repeat(64))
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun wrongChecksumIsNotOfferedForInstall() {
        compose.signIn("13900000205", standIn)
        compose.awaitText("发现新版本 v2.0")
        compose.onNodeWithText("立即更新").performClick()
        compose.awaitText("安装包校验失败，请重试")
        compose.onNodeWithText("安装新版本").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateForcedTest {
    private val standIn = StandInRule(releaseZip(8), versionCode = 2, releaseForce = true)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun forcedReleaseOffersNoLater() {
        compose.signIn("13900000206", standIn)
        compose.awaitText("此版本为必须更新，完成后才能继续使用")
        compose.onNodeWithText("立即更新").assertExists()
        // A forced release hides the remind-later choice and leaves only the update button.
        compose.onNodeWithText("稍后提醒").assertDoesNotExist()
    }
}
