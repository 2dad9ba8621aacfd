/*
 * Talks to the server address from KamiStore.serverAddr() over plain TCP sockets, sending one
 * LF-terminated text command per connection and reading a single LF-terminated reply line with
 * readLine. UP returns the latest version and its notes, NT returns a notice, bare KD returns the
 * APK size, and KD:<offset> streams APK bytes starting at that offset. download runs probeSize
 * first, then resumes with downloadRange or splits the file across four parallel range workers. It
 * keeps a file only after both isValidApk and signedLikeSelf pass, and install then hands that
 * file to the system installer.
 */
package com.cydara.liquidaccel.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile

/** 更新客户端：UP/NT/KD 走内置卡密服务器（KamiStore.serverAddr()），在线下载 APK、校验并弹出安装。 */
object VerStore {

    /** 读取服务端最新版本 + 更新说明。失败返回 null。 */
    fun check(ctx: Context): VersionInfo? {
        return try {
            // Each request opens a fresh socket, and use closes it on every exit path, including
            // the early returns below.
            val (h, p) = KamiStore.serverAddr()
            Socket().use { s ->
                s.connect(InetSocketAddress(h, p), 8000)
                s.soTimeout = 8000
                s.getOutputStream().write("UP\n".toByteArray(Charsets.UTF_8))
                s.getOutputStream().flush()
                // The return null inside the inline use block returns from check itself, so an
                // empty, overlong or rejected first line makes check return null.
                val resp = KamiStore.parseResp(readLine(s.getInputStream()) ?: return null) ?: return null
                val latest = resp.optString("latest", "")
                val notesArr = resp.optJSONArray("notes")
                val notes = mutableListOf<String>()
                // If the reply has no notes array, the notes list is empty.
                if (notesArr != null) for (i in 0 until notesArr.length()) notes.add(notesArr.optString(i, ""))
                VersionInfo(latest, notes)
            }
        } catch (_: Exception) { null }
    }

    /** 拉取服务端公告（NT），连 KamiStore 服务器。失败返回 null。 */
    fun fetchNotice(ctx: Context): Notice? {
        return try {
            val (h, p) = KamiStore.serverAddr()
            Socket().use { s ->
                s.connect(InetSocketAddress(h, p), 8000)
                s.soTimeout = 8000
                s.getOutputStream().write("NT\n".toByteArray(Charsets.UTF_8))
                s.getOutputStream().flush()
                val resp = KamiStore.parseResp(readLine(s.getInputStream()) ?: return null) ?: return null
                val title = resp.optString("title", "")
                val content = resp.optString("content", "")
                // 标题或内容任一非空即视为有公告；都空表示没有公告（不弹）
                if (title.isBlank() && content.isBlank()) null
                else Notice(title, content, resp.optLong("ts", 0))
            }
        } catch (_: Exception) { null }
    }

    /**
     * 多线程断点续传下载到 filesDir/downloads/update-<ver>.apk，并清掉其他旧缓存。
     * 状态机：probeSize → if 本地>=total 校验返回 → if 本地>0 单线续传到末尾 → else 多线程从零下载。
     * onProgress(已下载字节, 总字节)。出错返回 null。
     */
    fun download(ctx: Context, version: String, onProgress: ((Long, Long) -> Unit)?): File? {
        // The same host and port are used for the probe, the resume and every worker.
        val (h, p) = KamiStore.serverAddr()
        val dir = File(ctx.filesDir, "downloads").apply { mkdirs() }
        val out = File(dir, "update-$version.apk")
        return try {
            // If the probe fails or reports a size of zero or less, the method returns before it
            // reads or changes the local file.
            val total = probeSize(h, p) ?: return null
            if (total <= 0) return null
            // The local length chooses the path; for example, with total 1000, a local length of
            // 1000 is verified, 400 resumes from byte 400, and 0 starts a parallel download.
            var local = if (out.exists()) out.length() else 0L
            if (local > total) { out.delete(); local = 0L }   // 本地超过总长，清掉重下
            // 1) 本地已完整：校验 OK 直接返回；校验坏则删掉落到重下（不留坏文件）
            if (local >= total) {
                // Old update files are deleted only after the complete file passes both the zip
                // check and the package and signature check.
                if (isValidApk(out) && signedLikeSelf(ctx, out)) { cleanupOthers(dir, out); return out }
                out.delete(); local = 0
            }
            // 2) 断点续传：本地>0 单线从 local 续到末尾
            if (local > 0) {
                // Progress is reported as an absolute count starting at local, so it shows overall
                // completion.
                downloadRange(h, p, local, total, out, append = true, onProgress) ?: return null
                if (isValidApk(out) && signedLikeSelf(ctx, out)) { cleanupOthers(dir, out); return out }
                out.delete()   // 续传拼出来校验坏 → 删掉，往下走多线程从零重下
            }
            // 3) 多线程从零下载（每线程独立 Socket，RandomAccessFile 定位写不同区段）
            val threads = 4
            val seg = total / threads
            // The last range takes the remainder; for example, total 10 with seg 2 gives the
            // ranges 0-2, 2-4, 4-6 and 6-10.
            val ranges = (0 until threads).map { i -> i * seg to if (i == threads - 1) total else (i + 1) * seg }
            // Each write goes to an absolute offset in this one shared file, so the segments can
            // finish in any order.
            val raf = RandomAccessFile(out, "rw")
            val errors = AtomicInteger(0)
            val done = Any()                      // done 锁：同时更新已下载字节数和回调，防止多线程撕裂
            var downloaded = 0L
            val workers = ranges.map { (s0, e0) -> Thread {
                try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(h, p), 15000)
                        s.soTimeout = 60000
                        // Each worker requests the stream from its own s0 and stops reading at e0;
                        // closing the socket ends the rest of the stream.
                        s.getOutputStream().write("KD:${s0}\n".toByteArray(Charsets.UTF_8))
                        s.getOutputStream().flush()
                        val ins = s.getInputStream()
                        val resp = readLine(ins) ?: run { errors.incrementAndGet(); return@Thread }
                        KamiStore.parseResp(resp) ?: run { errors.incrementAndGet(); return@Thread }
                        // A worker fails if the server's size differs from the probed total, so
                        // segments from two different files are never mixed.
                        if (JSONObject(resp).optLong("size", 0) != total) { errors.incrementAndGet(); return@Thread }
                        var pos = s0
                        val buf = ByteArray(65536)
                        while (pos < e0) {
                            val n = ins.read(buf, 0, minOf(buf.size.toLong(), e0 - pos).toInt())
                            if (n < 0) break
                            // The seek and the write must run under one lock; otherwise another
                            // thread could move the file pointer between them.
                            synchronized(raf) { raf.seek(pos); raf.write(buf, 0, n) }
                            pos += n
                            // onProgress runs on worker threads, not on the thread that called
                            // download.
                            synchronized(done) { downloaded += n; onProgress?.invoke(downloaded, total) }
                        }
                        // If the stream ends before e0, the segment is short and counts as an
                        // error.
                        if (pos < e0) errors.incrementAndGet()
                    }
                } catch (_: Exception) { errors.incrementAndGet() }
            } }
            // Workers are daemon threads, and the joins wait for all of them before the shared
            // file is closed.
            workers.forEach { it.isDaemon = true; it.start() }
            workers.forEach { it.join() }
            raf.close()
            // A file written by offset can have gaps below its length, so its length cannot show
            // progress; deleting it makes the next call start from zero.
            if (errors.get() > 0) { out.delete(); return null }
            if (isValidApk(out) && signedLikeSelf(ctx, out)) { cleanupOthers(dir, out); return out }
            out.delete()
            null
        } catch (_: Exception) { try { out.delete() } catch (_: Exception) {}; null }
    }

    /** 校验 APK：必须是正常 zip（.zip 打不开抛错→false）且含 classes.dex（APK 必有）。防半截/截断（中断就是 .zip 不完整）。 */
    fun isValidApk(f: File): Boolean = try {
        ZipFile(f).use { it.size() > 0 && it.getEntry("classes.dex") != null }
    } catch (_: Exception) { false }

    /** APK 须与当前已安装应用包名相同、签名证书一致。 */
    @Suppress("DEPRECATION")
    private fun signedLikeSelf(ctx: Context, f: File): Boolean = try {
        val pm = ctx.packageManager
        val archive = pm.getPackageArchiveInfo(f.absolutePath, PackageManager.GET_SIGNATURES)
        val self = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
        val a = archive?.signatures?.toSet().orEmpty()
        val b = self.signatures?.toSet().orEmpty()
        // The check needs the same package name, a non-empty certificate set and an exactly equal
        // set; an archive that cannot be parsed gives an empty set and fails.
        archive?.packageName == ctx.packageName && a.isNotEmpty() && a == b
    } catch (_: Exception) { false }

    /** 清 downloads 下除当前 APK 外的旧缓存（如 update-2.0.apk 升到 2.1 后删掉）。 */
    fun cleanupOthers(dir: File, keep: File) {
        try {
            // Only files whose names start with update- are removed, other than keep; other files
            // in the directory are left alone.
            dir.listFiles()?.forEach { if (it.isFile && it.name.startsWith("update-") && it.name != keep.name) it.delete() }
        } catch (_: Exception) {}
    }

    /** KD 探测文件大小（不下载）。返回总字节数，失败 null。 */
    fun probeSize(h: String, p: Int): Long? {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(h, p), 15000)
                s.soTimeout = 10000
                s.getOutputStream().write("KD\n".toByteArray(Charsets.UTF_8))
                s.getOutputStream().flush()
                val resp = KamiStore.parseResp(readLine(s.getInputStream()) ?: return null) ?: return null
                // A nonzero code gives null; a missing size gives 0, which download treats as
                // failure.
                if (resp.optInt("code", 0) != 0) null else resp.optLong("size", 0)
            }
        } catch (_: Exception) { null }
    }

    /** 从 from 下载到末尾（总长 size），写到/追加 out。成功返回 out，失败 null。 */
    fun downloadRange(h: String, p: Int, from: Long, size: Long, out: File, append: Boolean,
                      onProgress: ((Long, Long) -> Unit)?): File? {
        // got starts at from, so the loop end and the progress both use absolute positions.
        var got = from
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(h, p), 15000)
                s.soTimeout = 60000
                s.getOutputStream().write("KD:${from}\n".toByteArray(Charsets.UTF_8))
                s.getOutputStream().flush()
                val ins = s.getInputStream()
                val resp = readLine(ins) ?: return null
                // This reply skips parseResp; a line that is not JSON throws, is caught, and
                // returns null.
                if (JSONObject(resp).optLong("size", 0) != size) return null   // 服务端文件大小不一致
                FileOutputStream(out, append).use { fos ->
                    val buf = ByteArray(65536)
                    while (got < size) {
                        // Each read is capped at the remaining byte count, so nothing is written
                        // past size.
                        val n = ins.read(buf, 0, minOf(buf.size.toLong(), size - got).toInt()); if (n < 0) break
                        fos.write(buf, 0, n); got += n
                        onProgress?.invoke(got, size)
                    }
                    fos.flush()
                }
            }
            if (got < size) null else out    // 没下全（连接提前断）→ 返回 null
        } catch (_: Exception) { null }
    }

    /** 用系统安装器安装 APK（需 FileProvider）。 */
    fun install(ctx: Context, apk: File) {
        try {
            // The authority must match a FileProvider declared for this package; if it does not,
            // getUriForFile throws and install silently does nothing.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.apk", apk)
            ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets this start the installer from a Context that is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (_: Exception) {}
    }

    /** 按行读（LF 结尾）。 */
    @Throws(IOException::class)
    fun readLine(ins: InputStream): String? {
        val baos = ByteArrayOutputStream()
        var c = ins.read()
        // Reading one byte at a time stops exactly at the newline, so the caller can read the body
        // that follows; a line longer than 8192 bytes returns null, and a carriage return is kept.
        while (c != -1 && c != '\n'.code) { baos.write(c); if (baos.size() > 8192) return null; c = ins.read() }
        // An empty line and end of stream both return null.
        return if (baos.size() == 0) null else String(baos.toByteArray(), Charsets.UTF_8)
    }
}
