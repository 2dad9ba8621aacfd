package com.cydara.liquidaccel

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start of run.sh (not part of the test suite): MainActivity under Robolectric, then a screenshot. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // The core must be in nativeLibraryDir before the app starts looking for it.
        TestHost.installCore()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("主页", 20_000)
        // A fixed pause lets start-up work settle; waitForIdle then flushes pending composition
        // before the screenshot.
        Thread.sleep(1500)
        rule.waitForIdle()
        scenario.onActivity { TestHost.screenshot(it.window, "start.png") }
    }
}
