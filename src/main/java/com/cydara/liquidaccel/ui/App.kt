/*
 * Builds the app's Compose root, which gates the interface on a root check and then shows a tabbed
 * main screen over a glass backdrop, with a blocking update dialog and a one-time notice dialog on
 * top. LiquidAccelApp runs the root check and a version check off the main thread once, then
 * chooses between a loading view, a no-root view and MainScreen. MainScreen runs its own version
 * check and fetches a notice, which it compares with a timestamp saved in shared preferences. The
 * Crossfade and the navigation bar both read and write AppState.currentTab, so that one value
 * selects the page. ForceUpdateDialog keeps its own download state and can be left only by exiting
 * the process or by a download that succeeds and hands the APK to install.
 */
package com.cydara.liquidaccel.ui

import android.content.Context
import android.os.Build
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.BuildConfig
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.Notice
import com.cydara.liquidaccel.data.VerStore
import com.cydara.liquidaccel.data.VersionInfo
import com.cydara.liquidaccel.screens.AboutScreen
import com.cydara.liquidaccel.screens.HomeScreen
import com.cydara.liquidaccel.screens.LicenseScreen
import com.cydara.liquidaccel.screens.SettingsScreen
import com.cydara.liquidaccel.screens.UpdateScreen
import com.cydara.liquidaccel.ui.glass.LiquidGlassNavBar
import com.cydara.liquidaccel.ui.glass.NavTabItem
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary
import com.cydara.liquidaccel.ui.theme.LiquidAccelTheme
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LiquidAccelApp() {
    LiquidAccelTheme {
        // Three states: null means the root check has not finished yet, and that selects the
        // loading branch below.
        var hasRoot by remember { mutableStateOf<Boolean?>(null) }
        var updateInfo by remember { mutableStateOf<VersionInfo?>(null) }

        // Keyed on Unit, so it runs once while this composable stays in composition; the version
        // check starts only after the root check returns, because both run in order in one
        // coroutine.
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) { hasRoot = Shell.rootAvailable() }
            // runCatching swallows any exception from the check, and the dialog opens whenever the
            // latest version string differs from VERSION_NAME, so "1.2.0" against a build of
            // "1.2.1" still sets updateInfo.
            runCatching { withContext(Dispatchers.IO) { VerStore.check(App.ctx) }?.let { if (it.latest != BuildConfig.VERSION_NAME) updateInfo = it } }
        }

        // The bottom padding of 34dp holds for all three root states.
        Box(modifier = Modifier.fillMaxSize().background(gradientPage)) {
            // 主内容让出底部 34dp
            Box(modifier = Modifier.fillMaxSize().padding(bottom = 34.dp)) {
                when (hasRoot) {
                    null -> LoadingState("正在检查 Root 权限…")
                    false -> NoRootState()
                    true -> MainScreen()
                }
            }
        }

        // Composed after the page, so it draws on top whether or not the root check passed.
        updateInfo?.let { info ->
            ForceUpdateDialog(info) { updateInfo = null }
        }
    }
}

/**
 * onDone runs only after a successful download has been passed to VerStore.install, so the caller
 * keeps the dialog up until then.
 */
@Composable
fun ForceUpdateDialog(info: VersionInfo, onDone: () -> Unit) {
    var downloading by remember { mutableStateOf(false) }
    var dlDone by remember { mutableStateOf(0L) }
    // dlTotal starts at 1 rather than 0, so dlDone / dlTotal never divides by zero before the
    // first progress callback arrives.
    var dlTotal by remember { mutableStateOf(1L) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears progress and the failure flag before each attempt, so a retry starts from an empty
    // bar; the coroutine belongs to the remembered scope and is cancelled if the dialog leaves
    // composition.
    fun startDownload() {
        downloading = true; failed = false; dlDone = 0; dlTotal = 1
        scope.launch(Dispatchers.IO) {
            // The progress callback writes Compose state from the IO dispatcher, and a null apk is
            // the only failure signal the code checks.
            val apk = VerStore.download(App.ctx, info.latest) { d, t ->
                dlDone = d; dlTotal = t
            }
            // Switches back to Main before starting the install and calling onDone.
            withContext(Dispatchers.Main) {
                if (apk != null) { downloading = false; VerStore.install(App.ctx, apk); onDone() }
                else { downloading = false; failed = true }
            }
        }
    }

    // The empty dismiss handler makes back presses and outside taps do nothing, so the only ways
    // out are the two buttons.
    Dialog(onDismissRequest = {}) {
        GlassCard(null, Modifier.fillMaxWidth().padding(20.dp)) {
            Column(Modifier.padding(20.dp)) {
                Text("发现新版本 ${info.latest}", color = InkPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                info.notes.forEach { Text("· $it", color = InkPrimary, fontSize = 13.sp); Spacer(Modifier.height(4.dp)) }
                Spacer(Modifier.height(6.dp))
                Text("当前版本必须更新后才能继续使用", color = InkSecondary, fontSize = 12.sp)
                if (downloading) {
                    Spacer(Modifier.height(14.dp))
                    // Clamped to the range 0 to 1: 5 MiB of 20 MiB gives 0.25, and a total smaller
                    // than the bytes done shows a full bar.
                    LinearProgressIndicator(
                        progress = { (dlDone.toFloat() / dlTotal).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = AccentBlue,
                        trackColor = InkSecondary.copy(alpha = 0.25f)
                    )
                    Spacer(Modifier.height(6.dp))
                    // Integer division by 1048576 bytes per MiB truncates, so 1.9 MiB shows as 1.
                    Text("${dlDone / 1048576}/${dlTotal / 1048576} MB", color = InkSecondary, fontSize = 11.sp)
                }
                if (failed) {
                    Spacer(Modifier.height(10.dp))
                    Text("下载失败，请检查网络后重试", color = AccentBlue, fontSize = 13.sp)
                }
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth()) {
                    // Ends the whole process at once, not just this screen.
                    GlassButton(null, "退出应用", Modifier.weight(1f)) { exitProcess(0) }
                    Spacer(Modifier.width(12.dp))
                    // Taps are ignored while downloading, so this button cannot start a second
                    // download on top of one that is running.
                    GlassButton(
                        null,
                        if (downloading) "下载中…" else if (failed) "重试更新" else "更新",
                        Modifier.weight(1f)
                    ) { if (!downloading) startDownload() }
                }
            }
        }
    }
}

/** 主界面：玻璃背景 + 四个页签 + 玻璃导航栏，外加强更与公告弹窗。 */
@Composable
fun MainScreen() {

        // 玻璃效果需要 Android 12 (API 31) 及以上
        val canGlassFx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        // Below API 31 the backdrop is null, and that null reaches every screen and the nav bar;
        // above it, the layer is recorded over a white fill.
        val backdrop = if (canGlassFx) rememberLayerBackdrop { drawRect(Color.White); drawContent() } else null

        val navItems = listOf(
            NavTabItem(Icons.Filled.Home, "主页"),
            NavTabItem(Icons.Filled.Settings, "设置"),
            NavTabItem(Icons.Filled.Info, "关于"),
            NavTabItem(Icons.Filled.SystemUpdate, "更新"),
        )

        // licensed 初始为 true,直接放行
        var licensed by remember { mutableStateOf(true) }

        // 强制更新:启动时检查一次,发现更新版本则弹窗
        var forceUpdate by remember { mutableStateOf<VersionInfo?>(null) }
        // Compares with isNewerThan rather than string inequality, so only a strictly newer
        // version opens the dialog here.
        LaunchedEffect(Unit) {
            val v = withContext(Dispatchers.IO) { VerStore.check(App.ctx) }
            if (v != null && v.isNewerThan(BuildConfig.VERSION_NAME)) forceUpdate = v
        }

        // 公告:已验证才拉 + 拉完读 prefs 比对,只首次未读 show,确认后写 ts 进 prefs 标读
        var notice by remember { mutableStateOf<Notice?>(null) }
        // Keyed on licensed so it runs again when the license screen sets it to true, and returns
        // early while it is false.
        LaunchedEffect(licensed) {
            if (!licensed) return@LaunchedEffect
            val n = withContext(Dispatchers.IO) { VerStore.fetchNotice(App.ctx) }
            if (n != null) {
                // The "notice_read" file stores the "ts" of the last notice closed; both dialog
                // buttons below write it.
                val sp = App.ctx.getSharedPreferences("notice_read", Context.MODE_PRIVATE)
                // Shown only if newer than the stored value: a stored 1700 and an n.ts of 1800
                // opens it, and the default of 0 lets any positive ts through on first run.
                if (n.ts > sp.getLong("ts", 0L)) notice = n
            }
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // 背景图(填满窗口,作为 LayerBackdrop 被所有玻璃捕获)
            if (backdrop != null) {
                // Drawn inside layerBackdrop so every glass component sharing this backdrop
                // samples the background; without glass support it is drawn plainly.
                Box(modifier = Modifier.fillMaxSize().layerBackdrop(backdrop)) { GlassBackdrop() }
            } else {
                GlassBackdrop()
            }

            if (!licensed) {
                // The callback sets licensed, which swaps in the tabbed content and restarts the
                // notice effect.
                LicenseScreen(backdrop) { licensed = true }
            } else {
                // 内容区:顶部留 8.dp,底部留 112.dp 给底栏,避免内容被底栏遮挡
                val contentMod = Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp, bottom = 112.dp)
                // crossfade 切页
                Crossfade(targetState = AppState.currentTab) { tab ->
                    Box(modifier = contentMod, contentAlignment = Alignment.TopStart) {
                        // Indices 0 to 3 follow the order of navItems; any other value leaves the
                        // box empty.
                        when (tab) {
                            0 -> HomeScreen(backdrop = backdrop)
                            1 -> SettingsScreen(backdrop = backdrop)
                            2 -> AboutScreen(backdrop = backdrop)
                            3 -> UpdateScreen(backdrop = backdrop)
                        }
                    }
                }
                // Aligned to the bottom over the 112dp of padding that the content leaves free,
                // and it writes the same AppState.currentTab that the Crossfade follows.
                LiquidGlassNavBar(
                    backdrop = backdrop,
                    items = navItems,
                    currentIndex = AppState.currentTab,
                    onIndexChange = { AppState.currentTab = it },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }

            // 强更 dialog(放外层,未授权时也能显示)
            forceUpdate?.let { v -> ForceUpdateDialog(v) { forceUpdate = null } }

            // 公告 dialog:仅首次未读,确认或关闭后写 ts 标已读
            notice?.let { n ->
                AlertDialog(
                    onDismissRequest = {
                        notice = null
                        App.ctx.getSharedPreferences("notice_read", Context.MODE_PRIVATE).edit().putLong("ts", n.ts).apply()
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            notice = null
                            App.ctx.getSharedPreferences("notice_read", Context.MODE_PRIVATE).edit().putLong("ts", n.ts).apply()
                        }) { Text("知道了", color = AccentBlue) }
                    },
                    title = { Text(n.title.ifBlank { "公告" }, color = InkPrimary, fontWeight = FontWeight.Bold) },
                    text = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Both the confirm button and dismissal store n.ts, so this notice is
                            // shown only until it is first closed.
                            Text(n.content, color = InkPrimary, fontSize = 14.sp, lineHeight = 21.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                // ts 为秒,转毫秒后格式化展示
                                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
                                    .format(java.util.Date(n.ts * 1000L)),
                                color = InkSecondary,
                                fontSize = 11.sp,
                            )
                        }
                    },
                )
            }
        }
}
