/*
 * Builds the Xray JSON config for the current node. Its inbounds are an optional tun, SOCKS on
 * 10808 and HTTP on 10809. It has one VLESS over REALITY outbound, a DNS outbound, a DNS server
 * list, and a rule sending tun port 53 traffic to dns-out. Node fields come from Nodes, and the
 * text is pretty-printed with two-space indent.
 */
package com.cydara.liquidaccel.core

import com.cydara.liquidaccel.data.Nodes

import org.json.JSONArray
import org.json.JSONObject

object VlessConfig {
    /**
     * @param bridgePort 非 null:outbound 经本进程回环 bridge 端口连节点。
     *                   null:outbound 直连节点。
     */
    fun build(enableTun: Boolean, bridgePort: Int? = null, smartMode: Boolean = false): String {
        val inbounds = JSONArray()
        // The tun inbound is added only when enableTun is true, while the routing rule naming the
        // tun tag is always emitted.
        if (enableTun) {
            inbounds.put(JSONObject()
                .put("tag", "tun")
                .put("protocol", "tun")
                .put("settings", JSONObject().put("mtu", 1400)))
        }
        inbounds.put(JSONObject()
            .put("listen", "127.0.0.1").put("port", 10808)
            .put("protocol", "socks").put("settings", JSONObject().put("udp", true)))
        // HTTP 兼容端口,供不支持 SOCKS 的程序走代理
        inbounds.put(JSONObject()
            .put("listen", "127.0.0.1").put("port", 10809)
            .put("protocol", "http").put("settings", JSONObject()))

        val node = Nodes.current()
        val server = Nodes.server(node)
        val port = Nodes.port(node)
        val uuid = Nodes.uuid(node)
        val sni = Nodes.sni(node)
        val pbk = Nodes.publicKey(node)
        val sid = Nodes.shortId(node)
        val flow = Nodes.flow(node)
        val user = JSONObject()
            .put("id", uuid)
            .put("encryption", "none")
            .put("flow", flow)
        // 有 bridgePort 时 outbound 目标为本进程回环 bridge,由 bridge 连节点;否则直连节点
        val outAddress = if (bridgePort != null) "127.0.0.1" else server
        val outPort = bridgePort ?: port
        val out = JSONObject()
            .put("protocol", "vless")
            .put("settings", JSONObject()
                .put("vnext", JSONArray().put(JSONObject()
                    .put("address", outAddress)
                    .put("port", outPort)
                    .put("users", JSONArray().put(user)))))
            .put("streamSettings", JSONObject()
                .put("network", "tcp")
                .put("security", "reality")
                .put("realitySettings", JSONObject()
                    .put("serverName", sni)
                    .put("fingerprint", "chrome")
                    .put("publicKey", pbk)
                    .put("shortId", sid)
                    .put("spiderX", "/"))
                .put("sockopt", JSONObject()
                    .put("tcpFastOpen", true)
                    .put("tcpNoDelay", true)))
        // Tagged so the routing rule below can send tun DNS traffic to it.
        val dnsOut = JSONObject().put("protocol", "dns").put("tag", "dns-out")

        // 智能模式:国内 DNS 直连查询,8.8.8.8 经代理;否则 8.8.8.8 / 1.1.1.1 均直连查询
        val dnsServers = JSONArray()
        if (smartMode) {
            dnsServers.put("https+local://223.5.5.5/dns-query")
                .put("https://8.8.8.8/dns-query")
        } else {
            dnsServers.put("https+local://8.8.8.8/dns-query")
                .put("https+local://1.1.1.1/dns-query")
        }

        // out is listed before dnsOut, so it is the outbound Xray uses for traffic no rule
        // matches.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", dnsServers))
            .put("inbounds", inbounds)
            .put("outbounds", JSONArray().put(out).put(dnsOut))
            .put("routing", JSONObject()
                .put("domainStrategy", "AsIs")
                .put("rules", JSONArray().put(JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray().put("tun"))
                    .put("port", 53).put("outboundTag", "dns-out"))))
            .toString(2)
    }
}
