package com.cydara.liquidaccel

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cydara.liquidaccel.core.AccelService
import com.cydara.liquidaccel.core.XrayRunner
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.Prefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** Power button, core, bridge, mode switch, node panel, latency, Home diagnostics. */
@RunWith(RobolectricTestRunner::class)
class AccelTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var server: Process? = null
    private val app get() = App.ctx as Application
    private val config get() = File(App.ctx.filesDir, "accel/config.json")
    private fun firstDns() = JSONObject(config.readText()).getJSONObject("dns").getJSONArray("servers").getString(0)

    @Before fun home() {
        rule.waitForText("加速节点", 15_000)
        TestHost.installCore()
    }

    @After fun tearDown() {
        AccelService.stop(App.ctx); XrayRunner.stop(); TestHost.stop(server)
        AppState.accelerating = false
    }

    private fun waitFor(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /** Waits with the main looper running what background threads post to it. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitForToast(check: (String) -> Boolean) = until { ShadowToast.getTextOfLatestToast()?.let(check) == true }
    private fun power() = rule.onNodeWithContentDescription("加速开关").performScrollTo().performClick()

    /** The system's part of a start: the service the app asked for is created and started. */
    private fun deliverStart() {
        var intent: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (intent == null && System.currentTimeMillis() < deadline) {
            intent = shadowOf(app).nextStartedService ?: run { Thread.sleep(50); null }
        }
        Robolectric.buildService(AccelService::class.java, intent!!).create().startCommand(0, 1)
    }

    private fun answerConsent(resultCode: Int) {
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, null)
        rule.waitForIdle()
    }

    @Test fun powerOnAsksConsentThenTheLicenceCheckRefuses() {
        server = TestHost.startCardServer()
        val now = System.currentTimeMillis()
        shadowOf(App.ctx.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(App.ctx.packageName).setFirstTimeStamp(now - 30_000).setLastTimeStamp(now - 1_000).build())
        ShadowSettings.setCanDrawOverlays(true)
        power()
        answerConsent(Activity.RESULT_CANCELED)
        assertEquals("未授权 VPN 权限", ShadowToast.getTextOfLatestToast())
        power()
        answerConsent(Activity.RESULT_OK)
        waitForToast { it == "设备校验未通过" }
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(AppState.accelerating)
    }

    @Test fun coreRunsThroughTheBridgeAndPowerOffStopsIt() {
        Prefs.netBoost = true
        ShadowSettings.setCanDrawOverlays(true)
        AccelService.start(App.ctx)
        deliverStart()
        until { AppState.accelerating }
        assertEquals("加速已开启", ShadowToast.getTextOfLatestToast())
        waitFor("加速运行中")
        // The probe says 内核运行中 unless the log poller shows the core's last line after it.
        until { AppState.serviceLog == "内核运行中" || AppState.serviceLog == "core started" }
        val port = AppState.bridgePort
        assertTrue(port > 0)
        val vnext = JSONObject(config.readText()).getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1" to port, vnext.getString("address") to vnext.getInt("port"))
        // A connection to the core's SOCKS inbound is relayed to the bridge.
        Socket("127.0.0.1", 10808).use { it.getOutputStream().write(5) ; Thread.sleep(300) }
        until { AppState.bridgeAccepted.get() + AppState.bridgeFailed.get() >= 1 }
        // Speed in the notification and the floating window.
        val nm = shadowOf(App.ctx.getSystemService(NotificationManager::class.java))
        until { nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT)?.startsWith("↑") == true } }
        val floats = Shadow.extract<ShadowWindowManagerImpl>(App.ctx.getSystemService(WindowManager::class.java)).views
        assertTrue(floats.any { (it as? TextView)?.text?.startsWith("↑") == true })

        power()
        rule.waitForIdle()
        assertEquals("已停止", AppState.serviceLog)
        assertFalse(AppState.accelerating)
        assertFalse(XrayRunner.isRunning())
        assertEquals(0, AppState.bridgePort)
        waitFor("未加速")
    }

    @Test fun missingOrDyingCoreShowsItsFailure() {
        App.ctx.applicationInfo.nativeLibraryDir = File(TestHost.tmp, "empty").apply { mkdirs() }.path
        AccelService.start(App.ctx)
        deliverStart()
        waitForToast { it.startsWith("内核启动失败：启动失败: 未找到可执行内核") }
        TestHost.installCore("#!/bin/sh\necho config error\nexit 1\n")
        AccelService.start(App.ctx)
        deliverStart()
        waitForToast { it.startsWith("内核启动失败：") && it.contains("进程退出") }
        assertFalse(AppState.accelerating)
    }

    @Test fun modeSwitchIsSavedAndRestartsARunningCoreWithSmartDns() {
        Prefs.netBoost = false
        rule.onNodeWithText("智能模式").performScrollTo().performClick()
        assertEquals("smart", Prefs.accelMode)
        assertNull(shadowOf(app).nextStartedService)
        rule.onNodeWithText("全局模式").performClick()
        AccelService.start(App.ctx)
        deliverStart()
        until { AppState.accelerating }
        assertEquals("https+local://8.8.8.8/dns-query", firstDns())
        rule.onNodeWithText("智能模式").performClick()
        deliverStart()
        until { firstDns() == "https+local://223.5.5.5/dns-query" && XrayRunner.isRunning() }
        waitForToast { it == "已切换" }   // the restart is over
        assertTrue(AppState.accelerating)
        assertEquals("smart", Prefs.accelMode)
    }

    @Test fun nodePanelShowsLatencyAndPicksANodeAndLatencyButtonFillsTheCard() {
        rule.onNodeWithText("切换").performClick()
        waitFor("延迟 —")   // the placeholder node address is not reachable
        rule.onNode(hasText("香港") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        assertEquals("已切换到 香港", ShadowToast.getTextOfLatestToast())
        assertEquals("hk", Prefs.selectedNodeId)
        AppState.latencyMs = 123
        waitFor("123 ms")
        rule.onNodeWithText("测延迟").performScrollTo().performClick()
        until { AppState.latencyMs == null }
        waitFor("—")
    }

    @Test fun pickingANodeWhileAcceleratingRestartsTheCore() {
        AccelService.start(App.ctx)
        deliverStart()
        until { AppState.accelerating }
        rule.onNodeWithText("切换").performClick()
        rule.onNode(hasText("香港") and hasAnyAncestor(isDialog())).performClick()
        deliverStart()   // the service is started again for the picked node
        until { AppState.accelerating && XrayRunner.isRunning() }
    }

    @Test fun homeShowsLastCrashAndServiceLogAndPrintsDiagnostics() {
        File(App.ctx.filesDir, "crash.log").writeText("--- 01-01 00:00:00 ---\nboom earlier")
        (App.ctx as App).installCrashLog()
        XrayRunner.stop()
        waitFor("上次异常: --- 01-01")
        rule.onNodeWithText("已停止").assertExists()
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            rule.onNodeWithText("上传诊断日志（网速异常时点我）").performScrollTo().performClick()
            rule.waitForIdle()
        } finally { System.setOut(old) }
        assertEquals("诊断日志已生成（见上方）", ShadowToast.getTextOfLatestToast())
        assertTrue(out.toString().contains("accelerating=false"))
        assertTrue(out.toString().contains("serviceLog=已停止"))
    }
}
