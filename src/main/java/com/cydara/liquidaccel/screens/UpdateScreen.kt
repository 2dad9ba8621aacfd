/*
 * Shows the update page: the running build's version name, the result of a one-time cloud update
 * check, and a fixed timeline of past release notes. When a newer release exists, the card adds a
 * download-and-install button and a progress bar. A LaunchedEffect fills the remembered state
 * once, on first composition, by running checkForUpdate off the main thread; the card then chooses
 * one of four displays from checking and info. Tapping the button gives downloadUpdate a set of
 * callbacks that write progress, completion and error text back into the same state, which
 * recomposes the card.
 */
package com.cydara.liquidaccel.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.vibrancy
import com.cydara.liquidaccel.BuildConfig
import com.cydara.liquidaccel.data.VersionInfo
import com.cydara.liquidaccel.ui.GlassButton
import com.cydara.liquidaccel.ui.GlassCard
import com.cydara.liquidaccel.ui.ScreenHeader
import com.cydara.liquidaccel.ui.glassSurface
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One release entry; its notes are drawn as bullet lines under the version, in list order.
 */
data class Changelog(val version: String, val notes: List<String>)

/**
 * Entries are listed newest first and drawn top to bottom in this order; they are hard-coded and
 * separate from the cloud notes carried by VersionInfo.
 */
val changelog = listOf(
    Changelog(
        "1.4.0",
        listOf("新增云端自动更新，打开自动检测最新版本", "发现新版本一键下载安装"),
    ),
    Changelog("1.3.0", listOf("全新液态玻璃导航栏")),
    Changelog(
        "1.2.0",
        listOf("新增卡密激活系统，未激活需输入卡密", "授权状态可随时查看"),
    ),
    Changelog(
        "1.1.0",
        listOf(
            "网络速度大幅提升",
            "新增通知栏与悬浮窗实时网速显示",
            "节点参数全面加密保护",
            "设置页精简为界面调节",
            "移除无效占位节点",
        ),
    ),
    Changelog(
        "1.0.0",
        listOf("首个版本发布", "液态玻璃界面：主页 / 设置 / 关于 / 更新", "香港节点高速加速、一键连接"),
    ),
)

/** 更新页：壳版本信息 + 云端自动更新 + 历史更新内容。 */
@Composable
fun UpdateScreen(backdrop: Backdrop?) {
    /**
     * Null both before the check finishes and after a failed check; the checking flag tells these
     * two cases apart.
     */
    var info by remember { mutableStateOf<VersionInfo?>(null) }
    /**
     * Starts true so the first frame shows the checking message rather than the error branch with
     * an empty string.
     */
    var checking by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var downloading by remember { mutableStateOf(false) }
    var installed by remember { mutableStateOf(false) }
    /**
     * Byte counts fed by downloadUpdate; the progress bar below turns them into a fraction and
     * into megabytes.
     */
    var dlDone by remember { mutableStateOf(0L) }
    var dlTotal by remember { mutableStateOf(0L) }
    /**
     * This scope belongs to the composition, so a download launched from it is cancelled when the
     * screen leaves composition.
     */
    val scope = rememberCoroutineScope()

    /**
     * The Unit key runs this once each time the screen enters composition, not on recompositions;
     * withContext keeps the network call off the main thread and resumes here to publish the
     * result.
     */
    LaunchedEffect(Unit) {
        checking = true; error = ""
        val r = withContext(Dispatchers.IO) { checkForUpdate() }
        info = r
        checking = false
        if (r == null) error = "检测失败，请检查网络"
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), horizontalAlignment = Alignment.Start) {
        ScreenHeader("更新", "版本与更新内容")

        GlassCard(backdrop, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("当前版本", color = InkSecondary, fontSize = 12.sp)
                        Text(
                            BuildConfig.VERSION_NAME,
                            color = InkPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Branch order matters: checking wins first, then a null info shows the
                        // error text, and only a non-null info is compared with VERSION_NAME. The
                        // !! is needed because a delegated var cannot be smart-cast, and the
                        // previous branch has already handled null.
                        when {
                            checking -> Text("正在检查更新…", color = InkSecondary, fontSize = 13.sp)
                            info == null -> Text(error, color = AccentBlue, fontSize = 13.sp)
                            info!!.isNewerThan(BuildConfig.VERSION_NAME) -> {
                                Text(
                                    "发现新版本 ${info!!.latest}",
                                    color = AccentBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.height(6.dp))
                                GlassButton(
                                    backdrop,
                                    if (downloading) "下载中…" else if (installed) "准备安装" else "下载并安装",
                                    Modifier.width(140.dp),
                                ) {
                                    // Taps are ignored while a download runs or after it has
                                    // finished, so this button starts at most one download.
                                    if (!downloading && !installed) {
                                        // dlTotal starts at 1 rather than 0, so the progress bar
                                        // appears at once with a zero fraction and the division
                                        // below never divides by zero before the real size is
                                        // reported.
                                        downloading = true; dlDone = 0L; dlTotal = 1L
                                        scope.launch(Dispatchers.IO) {
                                            // The lambdas write back, in this order, bytes done,
                                            // total bytes, the downloading flag, the installed
                                            // flag and the error text; downloadUpdate decides when
                                            // each one is called.
                                            downloadUpdate(info, { dlDone = it }, { dlTotal = it }, { downloading = it }, { installed = it }) { error = it }
                                        }
                                    }
                                }
                                if (downloading && dlTotal > 0L) {
                                    Spacer(Modifier.height(8.dp))
                                    // coerceIn keeps the fraction between 0 and 1, for example if
                                    // dlDone passes dlTotal.
                                    LinearProgressIndicator(
                                        progress = { (dlDone.toFloat() / dlTotal).coerceIn(0f, 1f) },
                                        modifier = Modifier.width(140.dp),
                                        color = AccentBlue,
                                        trackColor = InkSecondary.copy(alpha = 0.25f),
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // Integer division by 1048576 bytes truncates, so 5,000,000 of
                                    // 12,000,000 bytes shows 4/11 MB, and the placeholder total of
                                    // 1 shows 0/0.
                                    Text("${dlDone / 1048576L}/${dlTotal / 1048576L} MB", color = InkSecondary, fontSize = 11.sp)
                                }
                            }
                            else -> Text(
                                "已是最新版本",
                                color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                // Cloud release notes appear only under the same newer-version condition as the
                // button, so they stay hidden while checking, after a failed check and when the
                // app is up to date.
                if (info != null && info!!.isNewerThan(BuildConfig.VERSION_NAME) && info!!.notes.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    for (n in info!!.notes) {
                        Text("· $n", color = InkPrimary, fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(22.dp))
        Text("历史更新内容", color = InkSecondary, fontSize = 13.sp)

        // Each entry draws a timeline marker, a dot above a thin connector, beside its card.
        for (item in changelog) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.size(12.dp)
                            .glassSurface(
                                backdrop,
                                CircleShape,
                                AccentBlue.copy(alpha = 0.9f),
                                effects = { vibrancy() },
                            ),
                    )
                    // The connector has a fixed 90 dp height, so it does not stretch or shrink
                    // with the card's actual height.
                    Box(
                        Modifier.width(2.dp).height(90.dp)
                            .glassSurface(
                                backdrop,
                                RoundedCornerShape(50),
                                AccentBlue.copy(alpha = 0.25f),
                                effects = { blur(2.dp.toPx()) },
                            ),
                    )
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the card all the width left after the marker column and the
                // spacer.
                GlassCard(backdrop, Modifier.weight(1f)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(item.version, color = InkPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        for (n in item.notes) {
                            Text("· $n", color = InkPrimary, fontSize = 13.sp, lineHeight = 20.sp)
                            Spacer(Modifier.height(2.dp))
                        }
                    }
                }
            }
        }

        // Bottom spacing so the last changelog card does not sit flush against the edge of the
        // column.
        Spacer(Modifier.height(30.dp))
    }
}
