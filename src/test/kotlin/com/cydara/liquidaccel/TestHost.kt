package com.cydara.liquidaccel

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.cydara.liquidaccel.data.KamiStore
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.security.Permission
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Waits up to ms for a node that shows exactly this text. */
fun ComposeTestRule.waitForText(text: String, ms: Long) =
    waitUntil(ms) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** What the host does around the app in tests: the card-server stand-in, the core install, screenshots. */
object TestHost {
    /**
     * One temp folder per JVM run, shared by every test in it.
     */
    val tmp: File = Files.createTempDirectory("liquidaccel-test").toFile()

    /** Starts stubs/card_server.py on the port the app's setting names; files it answers from are optional. */
    fun startCardServer(version: String? = null, notice: String? = null, apk: File? = null, reports: File = File(tmp, "reports.log")): Process {
        // Listens where KamiStore says the server is, so the app reaches it unchanged.
        val (host, port) = KamiStore.serverAddr()
        val args = mutableListOf("python3", "stubs/card_server.py", "--host", host, "--port", "$port", "--reports", reports.path)
        version?.let { args += listOf("--version", File(tmp, "version.json").apply { writeText(it) }.path) }
        notice?.let { args += listOf("--notice", File(tmp, "notice.json").apply { writeText(it) }.path) }
        apk?.let { args += listOf("--apk", it.path) }
        // Output is merged into server.out so startup failures can be read afterwards.
        val p = ProcessBuilder(args).redirectErrorStream(true).redirectOutput(File(tmp, "server.out")).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Tries a 200 ms connect every 50 ms for up to 10 s; the first success means the
            // server is listening.
            try { Socket().use { it.connect(InetSocketAddress(host, port), 200) }; return p } catch (_: Exception) { Thread.sleep(50) }
        }
        // On timeout the process is killed so it does not outlive the test.
        p.destroy(); error("card server stand-in did not start")
    }

    /**
     * waitFor makes sure the port is free before the next test starts a server on it.
     */
    fun stop(p: Process?) { p?.destroy(); p?.waitFor() }

    /** The installer's part: puts an executable as libxray.so in the app's native library folder. */
    fun installCore(script: String? = null) {
        val dir = File(tmp, "lib").apply { mkdirs() }
        val bin = File(dir, "libxray.so")
        // overwrite is needed because the lib folder is shared across tests.
        if (script == null) File("stubs/xray_core.py").copyTo(bin, overwrite = true) else bin.writeText(script)
        bin.setExecutable(true)
        // The app looks for the core in nativeLibraryDir, so pointing it here makes the app use
        // this file.
        App.ctx.applicationInfo.nativeLibraryDir = dir.path
    }

    /** Runs block with System.exit turned into a SecurityException; returns whether exit was called. */
    fun exitCalled(block: () -> Unit): Boolean {
        // Only exit throws; checkPermission is a no-op so every other check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) { throw SecurityException("exit") }
            override fun checkPermission(perm: Permission) {}
        })
        return try { block(); false } catch (e: Throwable) {
            // The exception may arrive wrapped, so the whole cause chain is searched; any other
            // error is rethrown.
            generateSequence(e) { it.cause }.any { it is SecurityException } || throw e
        } finally { System.setSecurityManager(null) }
    }

    fun screenshot(window: Window, name: String) {
        val v = window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        var result = -1
        // The callback is posted to the main looper; idling it runs the callback, and result stays
        // -1 if it never does.
        PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        // Relative to the working directory of the test run.
        File("target").mkdirs()
        File("target", name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
