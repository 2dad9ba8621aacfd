/*
 * Runs the forced update, notice and Update tab flows against the card server, launched per test
 * with a version file, a notice file or an APK. The version JSON gives the latest version and its
 * notes. current() reports the build's own version, so no update dialog appears. tearDown stops
 * the server and resets the tab.
 */
package com.cydara.liquidaccel

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.cydara.liquidaccel.data.AppState
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Forced update, notice, the Update tab, against the card-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var server: Process? = null

    @After fun tearDown() { TestHost.stop(server); AppState.currentTab = 0 }

    private fun waitFor(text: String, ms: Long = 15_000) =
        rule.waitForText(text, ms)

    private fun current() = """{"latest":"${BuildConfig.VERSION_NAME}","notes":[]}"""

    @Test fun forcedUpdateDownloadsAndShowsRetryForApkNotSignedLikeTheApp() {
        val apk = File(TestHost.tmp, "update.apk")
        // Builds a zip holding one classes.dex of 300000 patterned bytes. It is large enough to
        // download but not signed like the app, so the install step fails and a retry is offered.
        ZipOutputStream(apk.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("classes.dex")); z.write(ByteArray(300_000) { (it % 251).toByte() }); z.closeEntry()
        }
        // The test expects 1.12.0 to count as newer than the build, which makes the forced update
        // dialog appear.
        server = TestHost.startCardServer(version = """{"latest":"1.12.0","notes":["修复若干问题"]}""", apk = apk)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("发现新版本 1.12.0")
        rule.onNodeWithText("· 修复若干问题").assertExists()
        // The tab bar also has an 更新 label, so the match is limited to nodes inside a dialog.
        rule.onNode(hasText("更新") and hasAnyAncestor(isDialog())).performClick()
        waitFor("下载失败，请检查网络后重试")
        rule.onNodeWithText("重试更新").assertExists()
        // exitCalled turns System.exit into a SecurityException, so quitting from the dialog is
        // detected without ending the test JVM.
        assertTrue(TestHost.exitCalled { rule.onNodeWithText("退出应用").performClick() })
    }

    @Test fun noticeIsShownOnceAndMarkedRead() {
        server = TestHost.startCardServer(version = current(), notice = """{"title":"维护通知","content":"今晚维护","ts":1700000000}""")
        // use closes the first activity before the second launch, so the second check runs on a
        // fresh start.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("维护通知")
            rule.onNodeWithText("今晚维护").assertExists()
            rule.onNodeWithText("知道了").performClick()
            rule.waitForIdle()
            // The notice's ts is saved in the notice_read preferences. That saved value keeps the
            // same notice from showing again.
            assertEquals(1700000000L, App.ctx.getSharedPreferences("notice_read", 0).getLong("ts", 0))
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("液态玻璃 · 全球节点加速")
        // The sleep gives the notice fetch time to finish before the test checks that no notice
        // appeared.
        Thread.sleep(1500); rule.waitForIdle()
        assertEquals(0, rule.onAllNodes(hasText("维护通知")).fetchSemanticsNodes().size)
    }

    @Test fun updateTabSaysUpToDateAndListsTheChangelog() {
        server = TestHost.startCardServer(version = current())
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("主页")
        rule.onNodeWithText("更新").performClick()
        waitFor("已是最新版本")
        // The changelog also lists older versions such as 1.4.0, with each note prefixed by a dot.
        rule.onNodeWithText("1.4.0").assertExists()
        rule.onNodeWithText("· 首个版本发布").assertExists()
    }

    @Test fun updateTabShowsErrorWithServerDown() {
        // No server is started, so the version check fails and the tab shows its error text.
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("主页")
        rule.onNodeWithText("更新").performClick()
        waitFor("检测失败，请检查网络")
    }
}
