/*
 * Opens the Settings tab of MainActivity before each test. It checks that switches, the slider and
 * buttons change both AppState and the stored Prefs or KamiStore values. Switches are picked by
 * order among toggleable nodes: 0 is the glass effect, 1 the float window and 2 net boost.
 * Activities started for a result, namely the overlay permission page and the image picker, are
 * answered through the Robolectric shadow by answer. reset sets the tab back to 0.
 */
package com.cydara.liquidaccel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.KamiStore
import com.cydara.liquidaccel.data.Prefs
import com.cydara.liquidaccel.data.Wallpaper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The Settings tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 15 s for the first screen, then switches tab and waits for the settings header.
     */
    @Before fun openSettings() {
        rule.waitForText("主页", 15_000)
        rule.onNodeWithText("设置").performClick()
        rule.waitForText("界面与显示", 5_000)
    }

    @After fun reset() { AppState.currentTab = 0 }

    /**
     * Indexes toggleable nodes in layout order, so adding a switch above one shifts these indices.
     */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]

    /** Answers the activity the app started for a result, as the system screen would. */
    private fun answer(resultCode: Int, data: Intent? = null) {
        val shadow = shadowOf(rule.activity)
        // Takes the next activity started for a result and passes the given code and data back to
        // the activity's result handling.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, resultCode, data)
        rule.waitForIdle()
    }

    @Test fun switchesAndSlidersChangeStateAndStore() {
        TestHost.screenshot(rule.activity.window, "settings.png")
        // The glass effect switch starts on, so one click must turn it off in both AppState and
        // Prefs.
        switch(0).performClick()
        rule.waitForIdle()
        assertFalse(AppState.glassFx); assertFalse(Prefs.glassFx)
        // The first node with a progress range is taken as the blur slider. Setting it to 1.2 must
        // store 1.2 and show as 120%.
        val slider = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        rule.waitForIdle()
        assertEquals(1.2f, AppState.blurStrength, 0.01f); assertEquals(1.2f, Prefs.blurStrength, 0.01f)
        rule.onNodeWithText("120%").assertExists()
        // Net boost has no fixed starting value, so it is read first and the opposite is expected
        // after the click.
        val boost = Prefs.netBoost
        switch(2).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(!boost, Prefs.netBoost); assertEquals(!boost, AppState.netBoost)
        rule.onNodeWithText("版本 ${BuildConfig.VERSION_NAME}").performScrollTo().assertExists()
    }

    @Test fun floatWindowSwitchRoundTripsOverlayPermission() {
        // Float window starts on. Switching it on again without overlay permission opens the
        // system page instead of setting the value.
        assertTrue(Prefs.floatWindow)
        switch(1).performClick()   // off
        rule.waitForIdle()
        assertFalse(Prefs.floatWindow)
        switch(1).performClick()   // on without permission: the system page opens
        rule.waitForIdle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(rule.activity).peekNextStartedActivityForResult().intent.action)
        // The page was cancelled and there is still no permission, so the setting stays off and a
        // toast explains why.
        answer(Activity.RESULT_CANCELED)
        assertFalse(Prefs.floatWindow)
        assertEquals("未授予悬浮窗权限，无法显示", ShadowToast.getTextOfLatestToast())
        switch(1).performClick()
        rule.waitForIdle()
        // Permission is granted while the page is open, but the result code is still CANCELED. The
        // switch must therefore read the permission back instead of going by the code.
        ShadowSettings.setCanDrawOverlays(true)
        answer(Activity.RESULT_CANCELED)   // the page reports nothing; the grant is read back
        assertTrue(Prefs.floatWindow)
        switch(1).assertIsOn()
    }

    @Test fun clearCardKeyAsksFirst() {
        // Writes a key marked activated straight into KamiStore's preferences, so there is
        // something to clear.
        KamiStore.sp(App.ctx).edit().putString("card", "ABCD-1234-EFGH").putBoolean("activated", true).commit()
        rule.onNodeWithText("清除卡密").performScrollTo().performClick()
        // Cancel in the confirm dialog keeps the key. Only the 清除 button empties it and clears the
        // activated flag.
        rule.onNodeWithText("取消").performClick()
        assertEquals("ABCD-1234-EFGH", KamiStore.cardNo(App.ctx))
        rule.onNodeWithText("清除卡密").performScrollTo().performClick()
        rule.onNodeWithText("清除").performClick()
        rule.waitForIdle()
        assertEquals("", KamiStore.cardNo(App.ctx))
        assertFalse(KamiStore.isActivated(App.ctx))
    }

    @Test fun wallpaperPickedIsSavedAndRestored() {
        // Builds a 40×30 one-colour PNG and registers it under a content URI, so the picker result
        // can be read through the content resolver.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/picked/1")
        shadowOf(App.ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // wallpaperVersion must rise by one on apply and again on reset, giving version + 1 and
        // then version + 2.
        val version = AppState.wallpaperVersion
        rule.onNodeWithText("自定义壁纸").performScrollTo().performClick()
        rule.waitForIdle()
        answer(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("壁纸已应用", ShadowToast.getTextOfLatestToast())
        assertTrue(Wallpaper.isSet(App.ctx))
        // A width of 40 shows the stored image was decoded from the picked PNG.
        assertEquals(40, Wallpaper.bitmap(App.ctx)!!.width)
        assertEquals(version + 1, AppState.wallpaperVersion)
        rule.onNodeWithText("恢复默认").performScrollTo().performClick()
        rule.waitForIdle()
        assertFalse(Wallpaper.isSet(App.ctx))
        // Restoring the default must also delete wallpaper.jpg from filesDir.
        assertFalse(File(App.ctx.filesDir, "wallpaper.jpg").exists())
        assertEquals(version + 2, AppState.wallpaperVersion)
    }
}
