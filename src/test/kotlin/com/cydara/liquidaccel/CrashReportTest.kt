/*
 * Checks crash and diagnostic reporting against a card server run as a Python process, which
 * appends what the app sends to a report file for each test. Uploads are asynchronous, so each
 * test polls that file, and tearDown stops the server process.
 */
package com.cydara.liquidaccel

import com.cydara.liquidaccel.data.AppState
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Crash report on the next start, diagnostics upload. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private var server: Process? = null
    /**
     * nanoTime in the name keeps reports left by earlier tests from satisfying awaitReport.
     */
    private val reports = File(TestHost.tmp, "reports-${System.nanoTime()}.log")
    private val app get() = App.ctx as App

    @After fun tearDown() = TestHost.stop(server)

    /**
     * Polls every 100 ms for up to 10 s until the report text contains all parts. On timeout, the
     * error shows the file's content, or none if the file was never created.
     */
    private fun awaitReport(vararg parts: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (reports.exists() && parts.all { reports.readText().contains(it) }) return
            Thread.sleep(100)
        }
        throw AssertionError("report without ${parts.toList()}: ${if (reports.exists()) reports.readText() else "none"}")
    }

    @Test fun uncaughtExceptionIsWrittenAndSentOnTheNextStart() {
        server = TestHost.startCardServer(reports = reports)
        // join waits until the uncaught-exception handler has run. Only then are crash.log and the
        // need_report flag checked.
        Thread({ throw IllegalStateException("boom-in-test") }, "crash-test").apply { start(); join() }
        assertTrue(File(app.filesDir, "crash.log").readText().contains("boom-in-test"))
        assertTrue(app.prefs().getBoolean("need_report", false))
        // Calling onCreate again simulates the next start. It must load the crash into AppState,
        // send it with the late-report marker and clear need_report.
        app.onCreate()   // the next start
        assertTrue(AppState.crashInfo.contains("boom-in-test"))
        awaitReport("（上次崩溃补报）", "boom-in-test")
        assertFalse(app.prefs().getBoolean("need_report", false))
    }

    @Test fun diagnosticUploadSendsStateAndCoreLogTail() {
        server = TestHost.startCardServer(reports = reports)
        File(app.filesDir, "accel").mkdirs()
        // The upload must carry the state line showing acceleration off and text from the core log
        // under files/accel.
        File(app.filesDir, "accel/xray.log").writeText("old line\ncore says hello\n")
        App.uploadDiagnostic()
        awaitReport("（诊断上传）", "加速状态: false", "core says hello")
    }
}
