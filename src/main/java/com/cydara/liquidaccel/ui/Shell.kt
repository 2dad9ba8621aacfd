package com.cydara.liquidaccel.ui

import java.util.concurrent.TimeUnit

/** Root 探测：让 su 执行 id，输出含 uid=0 即视为已获 Root。 */
object Shell {
    /** su 可执行文件（PATH 中查找）。 */
    @Volatile var su = "su"

    fun rootAvailable(): Boolean = try {
        val p = ProcessBuilder(su, "-c", "id").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().use { it.readText() }
        // A prompt that never answers (no grant) counts as no root after 10 s.
        p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0 && out.contains("uid=0")
    } catch (_: Exception) { false }
}
