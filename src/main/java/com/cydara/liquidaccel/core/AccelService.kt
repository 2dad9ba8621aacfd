package com.cydara.liquidaccel.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.TrafficStats
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.cydara.liquidaccel.R
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.Nodes
import com.cydara.liquidaccel.data.Prefs
import com.cydara.liquidaccel.screens.showCoreStartResult
import com.cydara.liquidaccel.ui.theme.InkPrimary
import java.net.InetAddress

/**
 * 加速服务：建 VPN 接口，按「网络提速」开关起本地回环 bridge，再拉起内核；前台通知与悬浮窗显示实时网速。
 */
class AccelService : VpnService() {
    companion object {
        private const val CHANNEL = "accel"
        private const val NOTIFY_ID = 1

        @Volatile private var instance: AccelService? = null

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, AccelService::class.java))
        }

        fun stop(ctx: Context) {
            instance?.shutdown()
            ctx.stopService(Intent(ctx, AccelService::class.java))
        }

        /** 按 Prefs.floatWindow 与悬浮窗权限显示或隐藏网速浮窗。 */
        fun refreshFloat(ctx: Context) {
            instance?.let { s -> Handler(Looper.getMainLooper()).post { s.updateFloat() } }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private var tun: ParcelFileDescriptor? = null
    private var bridge: BridgeServer? = null
    private var floatView: TextView? = null
    @Volatile private var running = false
    /** Counts starts, so a restart of this instance ends the speed loop of the start before. */
    @Volatile private var runs = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "加速状态", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFY_ID, notification("加速启动中"))
        Thread({ startAccel() }, "accel-start").apply { isDaemon = true; start() }
        return START_NOT_STICKY
    }

    private fun startAccel() {
        shutdown()
        running = true
        val run = ++runs
        tun = try {
            Builder().setSession("大黄狗加速器").setMtu(1400)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("1.1.1.1"))
                .addDisallowedApplication(packageName).establish()
        } catch (_: Exception) { null }
        val node = Nodes.current()
        // 网络提速：内核出站经本进程回环 bridge（受 protect 保护）连节点
        bridge = if (Prefs.netBoost) {
            try { BridgeServer(this, Nodes.server(node), Nodes.port(node)).also { it.start() } } catch (_: Exception) { null }
        } else null
        AppState.bridgePort = bridge?.port ?: 0
        AppState.bridgeAccepted.set(0); AppState.bridgeFailed.set(0)
        val started = XrayRunner.start(this, tun?.fd, bridge?.port, Prefs.isSmartMode)
        // The core's own probe reports at 700 ms; the result is read after it.
        if (started) try { Thread.sleep(1000) } catch (_: Exception) {}
        main.post {
            showCoreStartResult()
            updateFloat()
        }
        if (started) speedLoop(run)
    }

    /** 每秒按本应用 uid 的流量差计算上下行速度，刷新通知与浮窗。 */
    private fun speedLoop(run: Int) {
        val uid = Process.myUid()
        var lastUp = TrafficStats.getUidTxBytes(uid)
        var lastDown = TrafficStats.getUidRxBytes(uid)
        while (running && run == runs) {
            try { Thread.sleep(1000) } catch (_: Exception) { break }
            if (!running || run != runs) break
            val up = TrafficStats.getUidTxBytes(uid)
            val down = TrafficStats.getUidRxBytes(uid)
            AppState.bytesUp = (up - lastUp).coerceAtLeast(0)
            AppState.bytesDown = (down - lastDown).coerceAtLeast(0)
            lastUp = up; lastDown = down
            bridge?.let { AppState.bridgeAccepted.set(it.accepted); AppState.bridgeFailed.set(it.failed) }
            getSystemService(NotificationManager::class.java)!!.notify(NOTIFY_ID, notification(speedText()))
            main.post { floatView?.text = speedText() }
        }
    }

    private fun speedText() = "↑ ${rate(AppState.bytesUp)}  ↓ ${rate(AppState.bytesDown)}"

    private fun rate(b: Long) = if (b >= 1024L * 1024) String.format("%.1f MB/s", b / 1048576.0) else "${b / 1024} KB/s"

    private fun notification(text: String): Notification {
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher_fg)
            .setContentTitle("大黄狗加速器")
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    /** 悬浮窗：加速中、开关打开且已授权时显示，否则移除。只在主线程调用。 */
    private fun updateFloat() {
        val wm = getSystemService(WindowManager::class.java)!!
        val want = running && AppState.accelerating && Prefs.floatWindow && Settings.canDrawOverlays(this)
        if (want && floatView == null) {
            val v = TextView(this).apply {
                text = speedText(); textSize = 11f; setTextColor(InkPrimary.toArgb())
                setBackgroundColor(0x99FFFFFF.toInt()); setPadding(16, 8, 16, 8)
            }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END }
            try { wm.addView(v, lp); floatView = v } catch (_: Exception) {}
        } else if (!want && floatView != null) {
            try { wm.removeView(floatView) } catch (_: Exception) {}
            floatView = null
        }
    }

    /** 停止内核、bridge 与 VPN 接口（可重复调用）。 */
    @Synchronized
    fun shutdown() {
        running = false
        XrayRunner.stop()
        bridge?.stop(); bridge = null
        AppState.bridgePort = 0
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        AppState.bytesUp = 0; AppState.bytesDown = 0
        main.post { updateFloat() }
    }

    override fun onRevoke() {
        shutdown()
        main.post { AppState.accelerating = false }
        stopSelf()
    }

    override fun onDestroy() {
        shutdown()
        if (instance === this) instance = null
        super.onDestroy()
    }
}
