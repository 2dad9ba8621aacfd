package com.cydara.liquidaccel

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.KamiStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The About tab reads what activation stored; 退出登录 clears it and exits. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun reset() { AppState.currentTab = 0 }

    private fun openTab(tab: String, header: String) {
        rule.waitForText("主页", 15_000)
        rule.onNodeWithText(tab).performClick()
        rule.waitForText(header, 5_000)
    }

    @Test fun showsCardExpiryStatusOrTrafficAndLogsOut() {
        val threeDays = 3 * 86_400_000L + 3_600_000L
        KamiStore.sp(App.ctx).edit().putString("card", "ABCD-1234-EFGH").putBoolean("activated", true)
            .putLong("expire", System.currentTimeMillis() + threeDays).commit()
        openTab("关于", "关于大黄狗加速器")
        rule.onNodeWithText("ABCD-1234-EFGH").assertExists()
        rule.onNodeWithText(KamiStore.expireText(App.ctx)).assertExists()
        rule.onNodeWithText("3 天").assertExists()
        rule.onNodeWithText("Sample Dev").assertExists()
        rule.onNodeWithText("开源致谢").assertExists()

        // A traffic card shows what is left instead of expiry and status.
        KamiStore.sp(App.ctx).edit().putBoolean("gy", true).putLong("gyLeft", 1_610_612_736L).commit()
        openTab("主页", "液态玻璃 · 全球节点加速")
        openTab("关于", "关于大黄狗加速器")
        rule.onNodeWithText("公益流量包 · 剩余 1.5 GB / 总 5.0 GB").assertExists()
        assertEquals(0, rule.onAllNodes(hasText("状态")).fetchSemanticsNodes().size)

        assertTrue(TestHost.exitCalled { rule.onNodeWithText("退出登录").performScrollTo().performClick() })
        assertEquals("", KamiStore.cardNo(App.ctx))
        assertFalse(KamiStore.isGy(App.ctx))
    }
}
