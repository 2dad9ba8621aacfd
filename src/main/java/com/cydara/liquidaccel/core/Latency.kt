/*
 * Two latency probes that return milliseconds or null on any failure. measure times an HTTPS
 * request sent through the local HTTP proxy port, and measureNode times only a direct TCP connect
 * to a node.
 */
package com.cydara.liquidaccel.core

import com.cydara.liquidaccel.data.VpnNode

object Latency {
    // 经本机 HTTP 代理(10809)请求 generate_204,测完整链路延迟
    // 代理不可用或请求失败时返回 null
    fun measure(): Int? = try {
        val url = java.net.URL("https://www.gstatic.com/generate_204")
        val proxy = java.net.Proxy(java.net.Proxy.Type.HTTP,
            java.net.InetSocketAddress("127.0.0.1", 10809))
        val conn = url.openConnection(proxy) as javax.net.ssl.HttpsURLConnection
        conn.connectTimeout = 6000; conn.readTimeout = 6000
        conn.instanceFollowRedirects = false
        // Timing starts before responseCode, which performs the connect, TLS handshake and
        // request, so the result covers the full round trip through the proxy.
        val t0 = System.currentTimeMillis()
        val code = conn.responseCode
        conn.disconnect()
        // 3xx codes count as success because redirects are not followed.
        if (code in 200..399) (System.currentTimeMillis() - t0).toInt() else null
    } catch (e: Exception) { null }

    // 节点 TCP 直连延迟
    fun measureNode(node: VpnNode): Int? = try {
        val t0 = System.currentTimeMillis()
        // The socket is closed by use right after connecting, so only the TCP handshake is timed,
        // with a 5 s limit.
        java.net.Socket().use { it.connect(java.net.InetSocketAddress(node.server, node.port), 5000) }
        (System.currentTimeMillis() - t0).toInt()
    } catch (e: Exception) { null }
}
