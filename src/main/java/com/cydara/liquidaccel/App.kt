/*
 * On startup, stores the application context, shows the tail of any earlier crash log, and
 * installs a global handler that writes each uncaught exception to crash.log. The handler also
 * sets a need_report flag, so the next launch sends that log once to the address from
 * KamiStore.serverAddr. The crash report and the on-demand diagnostic both send the same one-line
 * "CR:" message over a raw TCP socket on a daemon thread, and every exception along the way is
 * swallowed.
 */
package com.cydara.liquidaccel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.format.DateFormat
import android.util.Base64
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.KamiStore
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.Socket

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // ctx is a lateinit field, so it must be set here before uploadDiagnostic reads it, or
        // that call throws and its catch silently drops the upload.
        ctx = applicationContext
        // 崩溃兜底：装未捕获异常处理器，把堆栈落盘
        installCrashLog()
        // 若上次有未上报的崩溃，后台自动补传
        reportPendingCrash()
    }

    fun installCrashLog() {
        try {
            val f = File(filesDir, "crash.log")
            // 读取上次崩溃（供界面展示）
            if (f.exists()) AppState.crashInfo = f.readText().takeLast(400)
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            // The previous handler is captured so that the new one can still pass the exception
            // on; without that the process would not end the usual way.
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                try {
                    val sw = StringWriter()
                    e.printStackTrace(PrintWriter(sw))
                    val report = "线程: ${t?.name ?: "?"}\n$sw"
                    val txt = DateFormat.format("MM-dd HH:mm:ss", System.currentTimeMillis())
                    // writeText replaces the file, so only the most recent crash survives; the
                    // stack text is cut to its last 2000 characters, and the timestamp header is
                    // added outside that limit.
                    f.writeText("--- $txt ---\n" + report.takeLast(2000))
                    // 标记待上报，下次启动时补传
                    prefs().edit().putBoolean("need_report", true).commit()
                } catch (_: Exception) {}
                // This runs even when logging failed. commit is used above instead of apply
                // because it writes the flag to disk before the previous handler may end the
                // process.
                prev?.uncaughtException(t, e)
            }
        } catch (_: Exception) {}
    }

    /** 启动时若有待上报崩溃，后台发给诊断服务器 */
    fun reportPendingCrash() {
        try {
            val p = prefs()
            if (!p.getBoolean("need_report", false)) return
            // The flag is cleared before sending, so a failed send is not retried on the next
            // launch.
            p.edit().putBoolean("need_report", false).commit()
            val f = File(filesDir, "crash.log")
            if (!f.exists()) return
            val txt = "（上次崩溃补报）\n" + f.readText().takeLast(3500)
            sendCrash(txt)
        } catch (_: Exception) {}
    }

    fun prefs(): SharedPreferences = getSharedPreferences("crash_report", Context.MODE_PRIVATE)

    fun sendCrash(log: String) {
        try {
            // NO_WRAP keeps the Base64 on one line, so the single trailing newline is the only
            // line break in the message.
            val b64 = Base64.encodeToString(log.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val (srv, port) = KamiStore.serverAddr()
            // The daemon thread keeps the network work off the calling thread and does not keep
            // the process alive.
            Thread {
                try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(srv, port), 4000)
                        s.soTimeout = 4000
                        // For example, version 1.2 on model X sends "CR:1.2:X:" followed by the
                        // Base64 text and a newline.
                        s.getOutputStream().write("CR:${BuildConfig.VERSION_NAME}:${Build.MODEL}:$b64\n".toByteArray())
                        s.getOutputStream().flush()
                    }
                } catch (_: Exception) {}
            }.also { it.isDaemon = true; it.start() }
        } catch (_: Exception) {}
    }

    companion object {
        lateinit var ctx: Context

        /** 上传诊断：把当前桥端状态+内核日志一起发往服务器 */
        fun uploadDiagnostic() {
            try {
                val c = ctx
                val sb = StringBuilder()
                sb.append("（诊断上传）\n")
                sb.append("设备: ${Build.MANUFACTURER} ${Build.MODEL}\n")
                sb.append("系统: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
                sb.append("加速状态: ${AppState.accelerating}\n")
                sb.append("桥端口: ${AppState.bridgePort}  转发成功: ${AppState.bridgeAccepted.get()}  失败: ${AppState.bridgeFailed.get()}\n")
                // The log is read from filesDir/accel/xray.log.
                val f = File(File(c.filesDir, "accel"), "xray.log")
                if (f.exists()) {
                    val t = f.readText()
                    sb.append("内核日志尾 ${t.length} 字:\n")
                    sb.append(t.takeLast(3000))
                } else sb.append("（无内核日志文件）")
                // The kernel log tail is at most 3000 characters, so the header lines usually stay
                // inside the 4200-character cut.
                val txt = sb.toString().takeLast(4200)
                val b64 = Base64.encodeToString(txt.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val (srv, port) = KamiStore.serverAddr()
                Thread {
                    try {
                        Socket().use { s ->
                            s.connect(InetSocketAddress(srv, port), 4000)
                            s.soTimeout = 4000
                            s.getOutputStream().write("CR:${BuildConfig.VERSION_NAME}:${Build.MODEL}:$b64\n".toByteArray())
                            s.getOutputStream().flush()
                        }
                    } catch (_: Exception) {}
                }.also { it.isDaemon = true; it.start() }
            } catch (_: Exception) {}
        }
    }
}
