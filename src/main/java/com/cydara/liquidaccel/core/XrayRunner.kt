/*
 * Launches the Xray binary as a child process through NativeHelper and mirrors its log into
 * AppState.serviceLog. start writes config.json under filesDir/accel and spawns the binary with
 * the tun fd in its environment. It then starts a log-polling thread and a 700 ms liveness probe.
 * stop kills and waits for the process and clears the state. pid and logThread are plain fields
 * with no locking.
 */
package com.cydara.liquidaccel.core

import android.content.Context

import com.cydara.liquidaccel.data.AppState

import java.io.File
import java.io.RandomAccessFile

object XrayRunner {
    private var pid: Long = 0
    private var logThread: Thread? = null

    /**
     * pid 0 means nothing has been spawned or stop has run.
     */
    fun isRunning(): Boolean = pid > 0 && NativeHelper.nativeIsAlive(pid)

    /**
     * @param bridgePort 非 null 时 outbound 经本地回环 bridge 端口;null 时直连节点。
     */
    fun start(ctx: Context, tunFd: Int?, bridgePort: Int? = null, smartMode: Boolean = false): Boolean {
        // A repeated start while the process lives returns true without rewriting the config or
        // respawning.
        if (isRunning()) return true
        val dir = File(ctx.filesDir, "accel"); dir.mkdirs()
        // 内核随 APK 安装在 nativeLibraryDir
        val bin = File(ctx.applicationInfo.nativeLibraryDir, "libxray.so")
        if (!bin.exists() || !bin.canExecute()) {
            AppState.serviceLog = "启动失败: 未找到可执行内核 ${bin.absolutePath}"; return false
        }
        // 清理旧版写入 filesDir 的 xray / geoip.dat / geosite.dat
        try {
            File(dir, "xray").takeIf { it.exists() }?.delete()
            File(dir, "geoip.dat").delete()
            File(dir, "geosite.dat").delete()
        } catch (_: Exception) {}
        val cfg = File(dir, "config.json")
        // The config is written before spawning; tun is enabled exactly when a tun fd is given.
        cfg.writeText(VlessConfig.build(enableTun = tunFd != null, bridgePort = bridgePort, smartMode = smartMode))
        val args = arrayOf("run", "-c", cfg.absolutePath)
        val env = mutableListOf<String>()
        // The child inherits this process's environment, plus the tun fd variable when present.
        for ((k, v) in System.getenv()) env.add("$k=$v")
        if (tunFd != null) env.add("xray.tun.fd=$tunFd")
        val logFile = File(dir, "xray.log")
        val res = try {
            NativeHelper.nativeSpawn(bin.absolutePath, args, env.toTypedArray(), tunFd ?: -1, logFile.absolutePath)
        } catch (e: Exception) {
            AppState.serviceLog = "启动失败: ${e.message}"
            return false
        }
        // Index 0 holds the pid; an empty array or non-positive value means spawn failed.
        if (res.isEmpty() || res[0] <= 0) {
            AppState.serviceLog = "启动失败: 内核进程未创建"
            return false
        }
        pid = res[0]

        // 轮询内核日志文件,把新内容中最后一行非空日志写入 serviceLog
        logThread = Thread {
            // Starts at 0 on each start, so content already in xray.log is read from the
            // beginning.
            var offset = 0L
            // Ends once the process exits or stop sets pid to 0; the interrupt from stop only cuts
            // the sleep short.
            while (isRunning()) {
                try {
                    val len = logFile.length()
                    if (len > offset) {
                        val raf = RandomAccessFile(logFile, "r")
                        raf.seek(offset)
                        // At most 8192 bytes per poll: 20000 new bytes take three polls of 8192,
                        // 8192 and 3616, so a chunk may end mid-line.
                        val toRead = (len - offset).toInt().coerceAtMost(8192)
                        val buf = ByteArray(toRead)
                        val actuallyRead = raf.read(buf)
                        offset += actuallyRead.toLong()
                        raf.close()
                        if (actuallyRead > 0) {
                            val text = String(buf, 0, actuallyRead, Charsets.UTF_8)
                            // Only the last non-blank line of each chunk is shown; earlier lines
                            // are dropped.
                            val last = text.lineSequence().lastOrNull { !it.isBlank() }
                            if (last != null) AppState.serviceLog = last
                        }
                    }
                } catch (_: Exception) {}
                try { Thread.sleep(500) } catch (_: Exception) {}
            }
        }.apply { isDaemon = true; start() }

        // 启动探测:700ms 后检查内核进程是否仍存活
        Thread {
            try { Thread.sleep(700) } catch (_: Exception) {}
            if (!isRunning()) {
                AppState.serviceLog = "内核启动失败: 进程退出"
            } else {
                AppState.serviceLog = "内核运行中"
            }
        }.apply { isDaemon = true; start() }

        // Set after both threads start, so the probe's later message normally replaces it.
        AppState.serviceLog = "内核启动中"
        return true
    }

    fun stop() {
        if (pid > 0) {
            try { NativeHelper.nativeKill(pid) } catch (_: Exception) {}
            // Waiting after the kill collects the child's exit status before pid is cleared.
            try { NativeHelper.nativeWait(pid) } catch (_: Exception) {}
            pid = 0
        }
        logThread?.interrupt()
        logThread = null
        AppState.serviceLog = "已停止"
    }
}
