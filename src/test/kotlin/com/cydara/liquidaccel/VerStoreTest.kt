/*
 * Checks VerStore's download, resume, install and notice rules, and the numeric comparison in
 * VersionInfo. Most tests run against the card server serving a 300000-byte file built from a
 * fixed pattern. The pattern makes any shifted or lost byte visible to assertArrayEquals. Range
 * tests call probeSize and downloadRange directly with the server address from KamiStore.
 */
package com.cydara.liquidaccel

import android.app.Application
import android.content.Intent
import com.cydara.liquidaccel.data.KamiStore
import com.cydara.liquidaccel.data.VerStore
import com.cydara.liquidaccel.data.VersionInfo
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules updates and notices rest on. */
@RunWith(RobolectricTestRunner::class)
class VerStoreTest {
    private var server: Process? = null
    /**
     * it * 7 % 253 repeats only every 253 positions, since 7 and 253 share no factor. A range
     * copied from the wrong offset therefore does not match by chance.
     */
    private val full = ByteArray(300_000) { (it * 7 % 253).toByte() }
    private val apk = File(TestHost.tmp, "range.apk").apply { writeBytes(full) }

    @After fun tearDown() = TestHost.stop(server)

    /**
     * Progress comes as done and total, and the last call must be (300000, 300000), so the ranges
     * together cover the whole file. The bytes are no valid APK, so download returns null and the
     * update-9.9.apk file is gone.
     */
    @Test fun fourRangeDownloadReachesTheWholeSizeThenDropsAnApkThatIsNotValid() {
        server = TestHost.startCardServer(apk = apk)
        var last = 0L to 0L
        assertNull(VerStore.download(App.ctx, "9.9") { d, t -> last = d to t })
        assertEquals(full.size.toLong() to full.size.toLong(), last)
        assertFalse(File(App.ctx.filesDir, "downloads/update-9.9.apk").exists())
    }

    @Test fun installerGetsTheApkThroughTheFileProvider() {
        // The intent must carry a content URI under the packageName.apk authority, the APK MIME
        // type and a read grant. Only with these can the installer open a file in the app's
        // private downloads folder.
        val apk = File(App.ctx.filesDir, "downloads/update-1.12.0.apk").apply { parentFile!!.mkdirs(); writeBytes(full) }
        VerStore.install(App.ctx, apk)
        val intent = shadowOf(App.ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://${App.ctx.packageName}.apk/downloads/update-1.12.0.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun resumeAppendsTheRestToAPartialFile() {
        server = TestHost.startCardServer(apk = apk)
        val (h, p) = KamiStore.serverAddr()
        // probeSize must report the full size served.
        assertEquals(full.size.toLong(), VerStore.probeSize(h, p))
        val out = File(TestHost.tmp, "partial.apk").apply { writeBytes(full.copyOf(120_000)) }
        // Starting at 120000 with append set fetches only the remaining 180000 bytes and adds
        // them, so the result equals the whole file.
        assertNotNull(VerStore.downloadRange(h, p, 120_000, full.size.toLong(), out, append = true, null))
        assertArrayEquals(full, out.readBytes())
    }

    @Test fun sizeMismatchRefusesToAppend() {
        server = TestHost.startCardServer(apk = apk)
        val (h, p) = KamiStore.serverAddr()
        val out = File(TestHost.tmp, "mismatch.apk").apply { writeBytes(full.copyOf(1000)) }
        // The expected size is one byte larger than what the server reports, so the call returns
        // null and the 1000-byte partial file keeps its length.
        assertNull(VerStore.downloadRange(h, p, 1000, full.size + 1L, out, append = true, null))
        assertEquals(1000L, out.length())
    }

    @Test fun shortSegmentFailsAndKeepsTheBytesForResume() {
        ServerSocket(0).use { ss ->
            Thread { ss.accept().use { s -> s.getInputStream().read(); s.getOutputStream().write("{\"code\":0,\"size\":1000}\n".toByteArray() + ByteArray(10)) } }.start()
            val out = File(TestHost.tmp, "short.apk").apply { delete() }
            assertNull(VerStore.downloadRange("127.0.0.1", ss.localPort, 0, 1000, out, append = false, null))
            // The short segment fails, yet the 10 bytes received stay in the file for a later
            // resume.
            assertEquals(10L, out.length())
        }
    }

    @Test fun overLongLineIsRefused() {
        // A 9000-character line is refused with null. A short line comes back without its newline.
        assertNull(VerStore.readLine(ByteArrayInputStream(("x".repeat(9000) + "\n").toByteArray())))
        assertEquals("ok", VerStore.readLine(ByteArrayInputStream("ok\nrest".toByteArray())))
    }

    @Test fun noticeNeedsTitleOrContent() {
        // An empty title with blank content yields no notice. Content alone is enough for a
        // notice.
        server = TestHost.startCardServer(notice = """{"title":"","content":" ","ts":5}""")
        assertNull(VerStore.fetchNotice(App.ctx))
        TestHost.stop(server)
        server = TestHost.startCardServer(notice = """{"content":"只有内容","ts":6}""")
        assertEquals("只有内容", VerStore.fetchNotice(App.ctx)!!.content)
    }

    @Test fun versionCompareIsNumericPerSegment() {
        // Segments compare as numbers, so 10 beats 9. A missing segment counts as 0, and so does
        // the non-numeric x. For 1.11.46 against 1.12, 11 below 12 decides before any third
        // segment.
        assertTrue(VersionInfo.compare("2.10", "2.9") > 0)
        assertEquals(0, VersionInfo.compare("2", "2.0"))
        assertEquals(0, VersionInfo.compare("1.x", "1.0"))
        assertTrue(VersionInfo.compare("1.11.46", "1.12") < 0)
    }
}
