/*
 * Drives MainActivity through the Compose test rule. Each test launches, waits for a title, then
 * checks the home texts, the no-root screen or tab switching. Shell.su and AppState.currentTab are
 * global, so tearDown restores both for the next test.
 */
package com.cydara.liquidaccel

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.ui.Shell
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, root probe, the nav bar. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * The rule is empty because each test launches the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() { Shell.su = "su"; AppState.currentTab = 0 }

    private fun launchAndWaitFor(text: String): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits up to 15 s, since the first screen only appears after startup work finishes.
        rule.waitForText(text, 15_000)
        return scenario
    }

    @Test fun startsOnHomeWithGlassNavBar() {
        val scenario = launchAndWaitFor("大黄狗加速器")
        rule.onNodeWithText("未加速").assertExists()
        rule.onNodeWithText("加速节点").assertExists()
        rule.onNodeWithText("主页").assertExists()
        scenario.onActivity { TestHost.screenshot(it.window, "home.png") }
    }

    @Test fun withoutRootShowsNoRootState() {
        // A path that cannot exist makes the root probe fail. The no-root screen shows, and the
        // nav bar with its home label is never built.
        Shell.su = "/nonexistent/su"
        launchAndWaitFor("未获取 Root 权限")
        assertEquals(0, rule.onAllNodes(hasText("主页")).fetchSemanticsNodes().size)
    }

    @Test fun tabsSwitchByTapDragAndNodeSettingsButton() {
        launchAndWaitFor("大黄狗加速器")
        // Each tab label is tapped and its page is recognised by a header. The loop ends on 主页,
        // which leaves currentTab at 0 before the drag.
        for ((tab, header) in listOf("设置" to "界面与显示", "关于" to "关于大黄狗加速器", "更新" to "版本与更新内容", "主页" to "液态玻璃 · 全球节点加速")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForText(header, 5_000)
        }
        assertEquals(0, AppState.currentTab)
        // Drag the indicator from the first tab two tabs to the right.
        rule.onNodeWithText("主页").performTouchInput { swipe(center, center + Offset(width * 2f, 0f), 400) }
        rule.waitUntil(5_000) { AppState.currentTab == 2 }
        rule.onNodeWithText("主页").performClick()
        rule.waitForText("节点设置", 5_000)
        // The button sits in a scrolled list, so performScrollTo brings it into view before the
        // click. It must switch to tab 1, the settings page.
        rule.onNodeWithText("节点设置").performScrollTo().performClick()
        rule.waitForText("界面与显示", 5_000)
        assertEquals(1, AppState.currentTab)
    }
}
