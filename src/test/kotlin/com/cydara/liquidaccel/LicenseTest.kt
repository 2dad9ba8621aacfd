/*
 * Renders LicenseScreen alone inside MainActivity's content, with a callback that only sets
 * activated. It checks card key formatting, the email code button and its cooldown, a refused
 * activation and the buy button. Text fields are picked by order among nodes with a set-text
 * action: 0 is the card key and 1 is the email. Tests that need the card server start it, and
 * tearDown stops it.
 */
package com.cydara.liquidaccel

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cydara.liquidaccel.data.KamiStore
import com.cydara.liquidaccel.screens.LicenseScreen
import com.cydara.liquidaccel.ui.theme.LiquidAccelTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence screen, shown on its own (MainScreen never shows it). */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var server: Process? = null
    private var activated = false

    @After fun tearDown() = TestHost.stop(server)

    private fun show() {
        // LicenseScreen gets null as its first argument. The trailing lambda is the activation
        // callback.
        rule.activity.setContent { LiquidAccelTheme { LicenseScreen(null) { activated = true } } }
        rule.waitForIdle()
    }

    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun waitFor(text: String) = rule.waitForText(text, 10_000)

    @Test fun cardKeyIsFormattedAndEmailCodeIsSentWithCooldown() {
        server = TestHost.startCardServer()
        show()
        // Mixed-case input with a space must come out as upper-case groups of four, twelve
        // characters in all. So abcd-12 34efgh9 shows as ABCD-1234-EFGH and the trailing 9 is
        // dropped.
        field(0).performTextInput("abcd-12 34efgh9")
        rule.onNodeWithText("ABCD-1234-EFGH").assertExists()
        rule.onNodeWithText("获取验证码").performClick()
        // With no email entered, asking for a code only shows the prompt. An invalid address gives
        // the same prompt.
        waitFor("请先填写正确的绑定邮箱")
        field(1).performTextInput("not-an-email")
        rule.onNodeWithText("获取验证码").performClick()
        rule.onNodeWithText("请先填写正确的绑定邮箱").assertExists()
        field(1).performTextReplacement("me@example.com")
        // Stopping auto advance lets the test step the clock itself, so the countdown can be read
        // at exact seconds.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("获取验证码").performClick()
        // Steps one frame per poll until the button shows 60s, which means the send succeeded and
        // the countdown began.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodes(hasText("60s")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("验证码已发送，请查收邮箱").assertExists()
        // 2000 ms on the paused clock takes the countdown from 60s to 58s.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("58s").assertExists()
        // A click during the cooldown sends nothing, so the sent message stays as it was.
        rule.onNodeWithText("58s").performClick()   // cooling down: nothing is sent
        rule.onNodeWithText("验证码已发送，请查收邮箱").assertExists()
    }

    @Test fun activationIsRefusedAndTheFormExpands() {
        // The email is stored before the screen is shown. With it present, the first prompt asks
        // for the card key only.
        KamiStore.sp(App.ctx).edit().putString("email", "me@example.com").commit()
        server = TestHost.startCardServer()
        show()
        rule.onNodeWithText("输入卡密后激活").assertExists()
        field(0).performTextInput("ABCD1234EFGH")
        // The server refuses this key. The form then expands to ask for key and email, the
        // callback is never called, and KamiStore does not record activation.
        rule.onNodeWithText("激活").performClick()
        waitFor("卡密无效或未授权")
        rule.onNodeWithText("输入卡密并绑定邮箱后激活").assertExists()
        assertFalse(activated)
        assertFalse(KamiStore.isActivated(App.ctx))
    }

    @Test fun buyButtonCopiesTheQqNumber() {
        show()
        // No server is started here: the button only copies the number shown in its label to the
        // clipboard.
        rule.onNodeWithText("购买卡密 · QQ：123456789").performClick()
        val cm = App.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("123456789", cm.primaryClip!!.getItemAt(0).text.toString())
    }
}
