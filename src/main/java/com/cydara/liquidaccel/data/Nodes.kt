/*
 * Describes the one built-in VPN node and exposes its connection fields. Server, port, SNI and
 * public key are stored as integer arrays and go through dec once, when list is initialised. The
 * uuid and shortId accessors check KamiStore's dynamic values on every call instead. current
 * resolves the saved selection from Prefs, and latencies measures again on every read.
 */
package com.cydara.liquidaccel.data

import androidx.compose.ui.graphics.Color
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.screens.measureAllNodes

object Nodes {

    // 异或解密密钥（占位值）
    @JvmField
    val key = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    // 敏感字段已加密；运行时只解密到内存供拨号使用。请勿打印解密明文。
    @JvmField
    val server_enc = intArrayOf(11, 76, 38, 117, 172, 29, 114, 166, 35, 215, 15, 82, 46, 99, 169)

    /**
     * The port is parsed with toIntOrNull, and a non-numeric result falls back to 5112.
     */
    @JvmField
    val port_enc = intArrayOf(15, 77, 46, 105)

    @JvmField
    val uuid_enc = intArrayOf(8, 72, 46, 109, 175, 25, 125, 191, 60, 215, 88, 25, 126, 118, 170, 31, 32, 190, 60, 218, 12, 69, 122, 118, 175, 21, 37, 184, 32, 129, 95, 73, 47, 99, 169, 25)

    @JvmField
    val sni_enc = intArrayOf(77, 11, 104, 117, 243, 68, 39, 250, 126, 144, 85, 26, 107, 117, 253, 66, 41)

    @JvmField
    val publicKey_enc = intArrayOf(87, 40, 86, 98, 238, 25, 55, 194, 115, 209, 111, 22, 94, 21, 210, 24, 117, 188, 83, 172, 112, 56, 117, 107, 230, 122, 28, 165, 34, 143, 116, 18, 83, 22, 221, 25, 12, 242, 41, 208, 125, 62, 82)

    @JvmField
    val shortId_enc = intArrayOf(14, 25, 42, 111)

    /**
     * XORs each element with key, cycling key by index modulo its length; toByte keeps only the
     * low 8 bits, and the resulting bytes are read as UTF-8.
     */
    fun dec(enc: IntArray): String {
        val out = ByteArray(enc.size)
        for (i in enc.indices) out[i] = (enc[i] xor key[i % key.size]).toByte()
        return String(out, Charsets.UTF_8)
    }

    // 节点列表；uuid 与 shortId 为占位值，运行时优先使用 KamiStore 中的动态值。
    val list: List<VpnNode> = listOf(
        VpnNode(
            "hk", "香港", Color(0xFFE0245C),
            dec(server_enc), dec(port_enc).toIntOrNull() ?: 5112,
            "00000000-0000-0000-0000-000000000000", dec(sni_enc),
            dec(publicKey_enc), "0000",
            "xtls-rprx-vision"
        )
    )

    /**
     * A saved id that matches no node falls back to the first node rather than failing.
     */
    fun current(): VpnNode = list.firstOrNull { it.id == Prefs.selectedNodeId } ?: list.first()

    // 节点字段访问器；uuid/shortId 优先使用 KamiStore 中的动态值。
    fun server(n: VpnNode) = n.server
    fun port(n: VpnNode) = n.port
    /**
     * Reads KamiStore on each call, so an empty dynamic uuid falls back to the node's own value.
     */
    fun uuid(n: VpnNode): String {
        val u = KamiStore.dynUuid(App.ctx); return if (u.isEmpty()) n.uuid else u
    }
    fun sni(n: VpnNode) = n.sni
    fun publicKey(n: VpnNode): String = n.publicKey
    fun shortId(n: VpnNode): String {
        val s = KamiStore.dynSid(App.ctx); return if (s.isEmpty()) n.shortId else s
    }
    fun flow(n: VpnNode) = n.flow

    /** 各节点 TCP 直连延迟（每次读取都重新测量），节点 id → 毫秒，不可达为 null。 */
    val latencies: Map<String, Int?> get() = measureAllNodes()
}
