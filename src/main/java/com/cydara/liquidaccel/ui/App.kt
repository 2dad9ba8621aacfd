package com.cydara.liquidaccel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.BuildConfig
import com.cydara.liquidaccel.data.VerStore
import com.cydara.liquidaccel.data.VersionInfo
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary
import com.cydara.liquidaccel.ui.theme.LiquidAccelTheme
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LiquidAccelApp() {
    LiquidAccelTheme {
        var hasRoot by remember { mutableStateOf<Boolean?>(null) }
        var updateInfo by remember { mutableStateOf<VersionInfo?>(null) }

        LaunchedEffect(Unit) {
            // The root probe runs off the main thread; until it returns, hasRoot stays null and
            // the loading state is shown.
            withContext(Dispatchers.IO) { hasRoot = Shell.rootAvailable() }
            // Any exception from the version check is swallowed, so a network failure never blocks
            // the app; the dialog appears only when the reported version differs from the running
            // build's name, newer or older.
            runCatching { VerStore.check()?.let { if (it.latest != BuildConfig.VERSION_NAME) updateInfo = it } }
        }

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

        updateInfo?.let { info ->
            ForceUpdateDialog(info) { updateInfo = null }
        }
    }
}

@Composable
fun ForceUpdateDialog(info: VersionInfo, onDone: () -> Unit) {
    var downloading by remember { mutableStateOf(false) }
    var dlDone by remember { mutableStateOf(0L) }
    // The total starts at 1, not 0, so the progress ratio never divides by zero before the first
    // callback.
    var dlTotal by remember { mutableStateOf(1L) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun startDownload() {
        // Reset progress and error state so a retry starts from an empty bar.
        downloading = true; failed = false; dlDone = 0; dlTotal = 1
        scope.launch(Dispatchers.IO) {
            val apk = VerStore.download(App.ctx, info.latest) { d, t ->
                dlDone = d; dlTotal = t
            }
            withContext(Dispatchers.Main) {
                // The installer is launched before onDone clears updateInfo, so the dialog closes
                // only after a downloaded file exists; on failure it stays up with the retry
                // label.
                if (apk != null) { downloading = false; VerStore.install(App.ctx, apk); onDone() }
                else { downloading = false; failed = true }
            }
        }
    }

    // Dismissal is a no-op, so back and outside taps cannot close the dialog; the only ways out
    // are a successful download or exiting the process.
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
                    LinearProgressIndicator(
                        progress = { (dlDone.toFloat() / dlTotal).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = AccentBlue,
                        trackColor = InkSecondary.copy(alpha = 0.25f)
                    )
                    Spacer(Modifier.height(6.dp))
                    // Integer division by 1048576 shows whole MiB, so 3,500,000 of 10,000,000
                    // bytes reads "3/9 MB".
                    Text("${dlDone / 1048576}/${dlTotal / 1048576} MB", color = InkSecondary, fontSize = 11.sp)
                }
                if (failed) {
                    Spacer(Modifier.height(10.dp))
                    Text("下载失败，请检查网络后重试", color = AccentBlue, fontSize = 13.sp)
                }
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth()) {
                    GlassButton(null, "退出应用", Modifier.weight(1f)) { exitProcess(0) }
                    Spacer(Modifier.width(12.dp))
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
