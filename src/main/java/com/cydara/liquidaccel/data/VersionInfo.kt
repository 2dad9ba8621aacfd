/*
 * Holds the latest version and release notes from the UP reply, plus a numeric comparator for
 * dotted version strings.
 */
package com.cydara.liquidaccel.data

/**
 * 在线版本信息：从内置卡密服务器拉取（UP）。
 * latest = 服务端最新版本，notes = 更新说明。
 */
data class VersionInfo(val latest: String, val notes: List<String>) {
    /** 未启用版本比较，始终返回 false。 */
    fun isNewerThan(current: String): Boolean = false

    companion object {
        /** 比较两个 x.y 版本：>0 a 更高，<0 a 更低，0 相等。按数字段比，缺段补 0。 */
        fun compare(a: String, b: String): Int {
            // Segments that are not numbers count as 0, so 1.10 against 1.9 gives 10 - 9 = 1.
            val pa = a.trim().split(".").map { it.toIntOrNull() ?: 0 }
            val pb = b.trim().split(".").map { it.toIntOrNull() ?: 0 }
            // Missing segments count as 0, so 2 and 2.0.0 compare equal.
            val n = maxOf(pa.size, pb.size)
            for (i in 0 until n) {
                val x = pa.getOrElse(i) { 0 }
                val y = pb.getOrElse(i) { 0 }
                if (x != y) return x - y
            }
            return 0
        }
    }
}
