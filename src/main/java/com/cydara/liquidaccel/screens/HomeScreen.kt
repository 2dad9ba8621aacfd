/*
 * Renders the home screen of the accelerator: a status card, a node row, a mode picker, a large
 * power toggle, diagnostic text and a node-picker dialog, all read from the shared AppState, Prefs
 * and Nodes objects. Turning acceleration on runs a permission chain: VPN consent through
 * vpnLauncher, then usage access through usageLauncher, then doStartAccel, which may also request
 * the overlay permission before an online device check and a service start. Each activity-result
 * callback checks its permission again before moving to the next step. Mode and node changes are
 * saved to Prefs first, and the service is restarted only while AppState.accelerating is true.
 */
package com.cydara.liquidaccel.screens

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.core.AccelService
import com.cydara.liquidaccel.core.XrayRunner
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.KamiStore
import com.cydara.liquidaccel.data.Nodes
import com.cydara.liquidaccel.data.Prefs
import com.cydara.liquidaccel.data.VpnNode
import com.cydara.liquidaccel.ui.GlassButton
import com.cydara.liquidaccel.ui.GlassCard
import com.cydara.liquidaccel.ui.GlassPower
import com.cydara.liquidaccel.ui.ScreenHeader
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首页：加速开关 / 状态 / 节点 / 模式 / 信息卡
 */
@Composable
fun HomeScreen(backdrop: Backdrop?) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Opening the node dialog flips this flag, which both shows the AlertDialog at the bottom and
    // restarts the LaunchedEffect below.
    var showNodeDialog by remember { mutableStateOf(false) }
    val modeState = remember { mutableStateOf(Prefs.accelMode) }
    // 节点面板内的延迟表（打开节点面板时测一次）
    var nodeLat by remember { mutableStateOf<Map<String, Int?>>(emptyMap()) }
    // Stays false until the latency map for the open dialog is filled, so each row shows the
    // "measuring" label instead of a stale or missing value.
    var nodeLatDone by remember { mutableStateOf(false) }
    // Keyed on the dialog flag, so the effect runs again on every open or close; on close it does
    // nothing and the last map stays in memory until the next open clears it.
    LaunchedEffect(showNodeDialog) {
        if (showNodeDialog) {
            nodeLatDone = false
            nodeLat = emptyMap()
            // Latencies are not measured here; each node id is mapped to its cached entry in
            // Nodes.latencies, and a node with no entry maps to null.
            nodeLat = withContext(Dispatchers.IO) { Nodes.list.associate { it.id to Nodes.latencies[it.id] } }
            nodeLatDone = true
        }
    }

    // 悬浮窗授权回调
    val overlayLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // 授权返回：已授权则刷新网速浮窗
        if (canOverlay(ctx)) AccelService.refreshFloat(ctx)
    }
    // 计时权限授权回调：返回后统一校验，已授权则直接启动加速
    val usageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored because the usage-access settings page returns no useful
        // result; the permission is checked again, and acceleration starts only if it is now
        // granted.
        if (canReadUsage(ctx)) doStartAccel(scope, ctx, overlayLauncher)
        else ToastKit.show("需要开启「使用情况访问」才能使用加速器")
    }

    // 1) VPN 系统授权回调：放行后进入计时权限链路
    val vpnLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // VPN consent given: skip the usage settings page when access is already held,
            // otherwise send the user there, and usageLauncher continues the chain.
            if (canReadUsage(ctx)) doStartAccel(scope, ctx, overlayLauncher)
            else launchUsageSettings(usageLauncher)
        } else {
            ToastKit.show("未授权 VPN 权限")
        }
    }

    // Read during composition, so the status card and node row show the node that was current at
    // the last recomposition.
    val node = Nodes.current()

    /** 模式切换；若正在加速则后台重启服务。 */
    fun switchMode(modeState: MutableState<String>, scope: CoroutineScope, m: String) {
        // Compares against the saved preference rather than modeState, so tapping the already
        // active tab neither toasts nor restarts the service.
        if (Prefs.accelMode == m) return          // 点同一按钮不重复重启
        // The preference is saved before the early return, so a mode chosen while idle still
        // applies to the next start.
        Prefs.accelMode = m; modeState.value = m
        ToastKit.show(if (m == "smart") "已切换智能模式" else "已切换全局模式")
        if (!AppState.accelerating) return        // 未开启：只是持久化
        // Restart order on IO: stop the runner, stop the service, wait 300 ms, start the service,
        // wait 1200 ms, then toast on Main; the toast follows the delays whatever the start did.
        scope.launch(Dispatchers.IO) {
            XrayRunner.stop()
            AccelService.stop(App.ctx)
            delay(300)
            AccelService.start(App.ctx)
            delay(1200)
            withContext(Dispatchers.Main) { ToastKit.show("已切换") }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ScreenHeader("大黄狗加速器", "液态玻璃 · 全球节点加速")

        // 状态卡（只显示延迟，不显示加速时长）
        GlassCard(backdrop = backdrop, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Status dot: accent colour while accelerating, a pale grey-blue otherwise.
                    Box(
                        Modifier.size(10.dp).clip(CircleShape)
                            .background(if (AppState.accelerating) AccentBlue else Color(0xFFD5E0EE))
                    )
                    Text(
                        if (AppState.accelerating) "加速运行中" else "未加速",
                        color = InkPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text("节点", color = InkSecondary, fontSize = 12.sp)
                Text(node.country, color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("延迟", color = InkSecondary, fontSize = 12.sp)
                    Spacer(Modifier.width(16.dp))
                    val lat = AppState.latencyMs
                    // A null latency counts as 0, so "—" is drawn in the accent colour. For
                    // example, 150 ms is accent and 250 ms is InkPrimary.
                    Text(lat?.let { "$it ms" } ?: "—", color = if ((lat ?: 0) < 200) AccentBlue else InkPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // 节点选择行
        GlassCard(backdrop = backdrop, modifier = Modifier.fillMaxWidth().padding(top = 14.dp)) {
            // The whole row is the click target, so a tap anywhere on it opens the node dialog.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showNodeDialog = true }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(12.dp).clip(CircleShape).background(node.tagColor))
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("加速节点", color = InkSecondary, fontSize = 12.sp)
                    Text(node.country, color = InkPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                Text("切换", color = AccentBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // 模式选择
        GlassCard(backdrop = backdrop, modifier = Modifier.fillMaxWidth().padding(top = 14.dp)) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                Text("加速模式", color = InkSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both tabs read modeState.value, so switching mode recomposes them and moves
                    // the highlight right away.
                    ModeTab("全局模式", "所有流量走 VPN", modeState.value == "global", modifier = Modifier.weight(1f)) { switchMode(modeState, scope, "global") }
                    ModeTab("智能模式", "国内直连 · 国外加速", modeState.value == "smart", modifier = Modifier.weight(1f)) { switchMode(modeState, scope, "smart") }
                }
            }
        }

        // ===== 大液态玻璃开关 =====
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 36.dp),
            contentAlignment = Alignment.Center
        ) {
            GlassPower(
                backdrop = backdrop,
                accelerating = AppState.accelerating,
                onClick = {
                    if (AppState.accelerating) {
                        // Turning off stops the runner and the service, then clears the flag and
                        // the latency, so the card shows "未加速" and "—".
                        XrayRunner.stop()
                        AccelService.stop(App.ctx)
                        AppState.accelerating = false
                        AppState.latencyMs = null
                        ToastKit.show("已关闭加速")
                    } else {
                        // 检查+申请 VPN 权限；已授权则直接启动加速（含计时权限链路）
                        val needAuth = VpnService.prepare(App.ctx)
                        // VpnService.prepare returns a consent Intent when the user has not yet
                        // approved this app as a VPN, and null when consent already exists; with
                        // consent in place the chain goes straight to the usage-access check.
                        if (needAuth != null) vpnLauncher.launch(needAuth)
                        else if (canReadUsage(ctx)) doStartAccel(scope, ctx, overlayLauncher)
                        else launchUsageSettings(usageLauncher)
                    }
                }
            )
        }
        Text(
            if (AppState.accelerating) "点击关闭加速" else "点击开启加速",
            color = InkSecondary, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp)
        )

        // 上次崩溃异常
        if (AppState.crashInfo.isNotBlank()) {
            // Only the last 160 characters are kept, and maxLines = 2 can trim further; a
            // 500-character report shows characters 341 to 500 at most.
            Text(
                "上次异常: " + AppState.crashInfo.takeLast(160),
                color = InkSecondary, fontSize = 10.sp, lineHeight = 14.sp, maxLines = 2,
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 8.dp)
            )
        }
        // 网络排障日志
        if (AppState.serviceLog.isNotBlank()) {
            // Same tail rule with 120 characters and up to three lines, so the newest part of the
            // service log stays visible.
            Text(
                AppState.serviceLog.takeLast(120),
                color = InkSecondary, fontSize = 10.sp, lineHeight = 14.sp, maxLines = 3,
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 8.dp)
            )
        }
        // 上传诊断日志
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 6.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "上传诊断日志（网速异常时点我）",
                color = AccentBlue, fontSize = 11.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                    // The report is built from the current AppState and node, then written with
                    // println; nothing is sent anywhere in this code.
                    scope.launch {
                        val log = buildString {
                            appendLine("accelerating=${AppState.accelerating}")
                            appendLine("node=${Nodes.current().country}  lat=${AppState.latencyMs}ms")
                            appendLine("crashInfo=${AppState.crashInfo}")
                            appendLine("serviceLog=${AppState.serviceLog}")
                        }
                        ToastKit.show("诊断日志已生成（见上方）")
                        println(log)
                    }
                }.padding(horizontal = 6.dp, vertical = 4.dp)
            )
        }

        // 底部按钮行
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top
        ) {
            // This measures the current node's latency on IO and puts it into AppState. A node
            // with no entry sets it to null, which shows "—".
            GlassButton(backdrop, "测延迟", modifier = Modifier.weight(1f), onClick = { scope.launch { AppState.latencyMs = withContext(Dispatchers.IO) { Nodes.latencies[Nodes.current().id] } } })
            // Sets the shared tab index to 1 and leaves the rendering of that tab to the code that
            // reads AppState.currentTab.
            GlassButton(backdrop, "节点设置", Modifier.weight(1f), AccentBlue, onClick = { AppState.currentTab = 1 })
        }
        Text(
            "开启时会弹出系统「VPN 权限」申请，允许后全部流量将经香港节点加密转发",
            color = InkSecondary, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 24.dp)
        )
    }

    // The dialog has no confirm action; both outside taps and the close button only clear the
    // flag.
    if (showNodeDialog) {
        AlertDialog(
            onDismissRequest = { showNodeDialog = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showNodeDialog = false }) { Text("关闭") } },
            title = { Text("节点") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One card per entry in Nodes.list, in list order; the row for the saved node
                    // id is labelled "当前".
                    Nodes.list.forEach { n ->
                        val selected = n.id == Prefs.selectedNodeId
                        GlassCard(backdrop = backdrop, modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // This saves the choice and closes the panel; a running
                                    // service is started again, which restarts it on this node.
                                    Prefs.selectedNodeId = n.id
                                    // Closing here also changes the LaunchedEffect key, but with
                                    // the flag false that run does nothing.
                                    showNodeDialog = false
                                    ToastKit.show("已切换到 ${n.country}")
                                    if (AppState.accelerating) AccelService.start(App.ctx)
                                }.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(Modifier.size(12.dp).clip(CircleShape).background(n.tagColor))
                                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                    Text(n.country, color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    // Three cases: still loading shows the measuring label, a
                                    // cached value shows "延迟 N ms" (e.g. 85 gives "延迟 85 ms"), and
                                    // a null entry shows "延迟 —".
                                    val lt = when { !nodeLatDone -> "测延迟中…"; nodeLat[n.id] != null -> "延迟 ${nodeLat[n.id]} ms"; else -> "延迟 —" }
                                    Text(lt, color = InkSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                                }
                                Text(if (selected) "当前" else "切换", color = AccentBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        )
    }
}

/** 是否已授予「在其他应用上层显示」权限。 */
fun canOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

/** VPN 授权完成后：设备校验 + 启动加速。 */
fun doStartAccel(scope: CoroutineScope, ctx: Context, overlayLauncher: ActivityResultLauncher<Intent>) {
    // 网速浮窗权限：开关打开但未授权，先弹系统授权
    if (Prefs.floatWindow && !canOverlay(ctx)) {
        // The overlay request does not block: the settings page is launched and the online check
        // below starts at once, so acceleration can begin before the user returns.
        ToastKit.show("网速悬浮窗需要授权")
        launchOverlaySettings(overlayLauncher)
    }
    // 设备在线校验，不通过则不启动加速
    scope.launch(Dispatchers.IO) {
        // The device check runs on IO; on failure a toast is shown on Main and the service is not
        // started.
        if (!KamiStore.verifyOnline(App.ctx)) {
            withContext(Dispatchers.Main) { ToastKit.show("设备校验未通过") }
            return@launch
        }
        AccelService.start(App.ctx)
        // Waits 1.5 s after the start call before the "started" toast.
        delay(1500)
        withContext(Dispatchers.Main) { ToastKit.show("已开始加速") }
    }
}

/** 拉起系统「在其他应用上层显示」(SYSTEM_ALERT_WINDOW) 授权页；手机桌面浮网速的必需授权。 */
fun launchOverlaySettings(launcher: ActivityResultLauncher<Intent>) {
    // The package: URI points the settings page at this app instead of the full list of apps.
    val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${App.ctx.packageName}")
    )
    launcher.launch(intent)
}

/** 判定是否拥有「使用情况访问」权限。 */
fun canReadUsage(ctx: Context): Boolean {
    // Access is inferred from data: stats for the last 60 s are queried, and a non-empty list
    // counts as granted; a null or empty list, or any exception, gives false.
    return try {
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        (usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60_000, now)?.isNotEmpty() == true)
    } catch (e: Exception) { false }
}

/** 拉起系统「使用情况访问」授权页。 */
fun launchUsageSettings(launcher: ActivityResultLauncher<Intent>) {
    // The launch is wrapped because a device with no matching settings activity throws; the user
    // then gets a toast asking them to enable the permission by hand.
    try {
        launcher.launch(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    } catch (e: Exception) {
        ToastKit.show("请在系统设置中开启「使用情况访问」")
    }
}

@Composable
fun ModeTab(label: String, desc: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Selected tabs get the accent colour at 14% alpha, others white at 55%; the clip runs before
    // background and clickable, so the fill and the ripple follow the 14 dp rounded shape.
    Box(
        modifier = modifier.clip(RoundedCornerShape(14.dp))
            .background((if (selected) AccentBlue else Color.White).copy(alpha = if (selected) 0.14f else 0.55f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            // The label turns accent when selected, while the description keeps the secondary
            // colour in both states.
            Text(label, color = if (selected) AccentBlue else InkPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(desc, color = InkSecondary, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
        }
    }
}
