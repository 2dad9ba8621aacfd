/*
 * Checks the TCP bridge that relays bytes between a local client and an upstream socket, and the
 * JSON core config built for the TUN and direct modes. The bridge tests use real loopback sockets.
 * A ServerSocket on port 0 plays the upstream, the bridge is started against it, and a client
 * connects to the bridge's own port. Each test stops the bridge in finally. The config test parses
 * VlessConfig.build output with JSONObject and reads the inbounds, the first outbound's vnext
 * entry and the first DNS server.
 */
package com.cydara.liquidaccel

import com.cydara.liquidaccel.core.AccelService
import com.cydara.liquidaccel.core.BridgeServer
import com.cydara.liquidaccel.core.VlessConfig
import com.cydara.liquidaccel.data.Nodes
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The bridge and the core config that acceleration and the mode switch rest on. */
@RunWith(RobolectricTestRunner::class)
class CoreConfigTest {
    /**
     * This is a getter, so each read builds and creates a new AccelService under Robolectric. The
     * bridge takes it as its first argument.
     */
    private val vpn get() = Robolectric.buildService(AccelService::class.java).create().get()

    @Test fun bridgeForwardsBothWaysAndCounts() {
        // Port 0 lets the OS pick a free port, which is read back through localPort. The backlog
        // is 1 and the socket listens on loopback only.
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { upstream ->
            val bridge = BridgeServer(vpn, "127.0.0.1", upstream.localPort).apply { start() }
            try {
                Socket("127.0.0.1", bridge.port).use { client ->
                    client.soTimeout = 5000
                    upstream.soTimeout = 5000
                    // accept returns the connection the bridge opened upstream on behalf of the
                    // client.
                    upstream.accept().use { peer ->
                        peer.soTimeout = 5000
                        client.getOutputStream().write("ping".toByteArray())
                        // readNBytes blocks until exactly 4 bytes arrive, so a partial forward
                        // fails by timeout instead of passing on a short read.
                        assertEquals("ping", String(peer.getInputStream().readNBytes(4)))
                        peer.getOutputStream().write("pong!".toByteArray())
                        assertEquals("pong!", String(client.getInputStream().readNBytes(5)))
                    }
                    // The upstream end closed: the bridge closes the client side too.
                    assertEquals(-1, client.getInputStream().read())
                }
                // accepted and failed are the bridge's counters: one client was taken and no
                // connection failed.
                assertEquals(1L, bridge.accepted)
                assertEquals(0L, bridge.failed)
            } finally { bridge.stop() }
        }
    }

    @Test fun bridgeClosesTheClientWhenUpstreamRefuses() {
        // Binds a free port and closes it at once, leaving a port number that refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        val bridge = BridgeServer(vpn, "127.0.0.1", closedPort).apply { start() }
        try {
            Socket().use { client ->
                client.connect(InetSocketAddress("127.0.0.1", bridge.port), 5000)
                client.soTimeout = 5000
                // -1 is end of stream. The test expects the bridge to close the client when the
                // upstream connect fails, not leave it open until the read timeout.
                assertEquals(-1, client.getInputStream().read())
            }
        } finally { bridge.stop() }
    }

    @Test fun configFollowsTunBridgeAndMode() {
        val smart = JSONObject(VlessConfig.build(enableTun = true, bridgePort = 40123, smartMode = true))
        assertEquals("tun", smart.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        val vnext = smart.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", vnext.getString("address")); assertEquals(40123, vnext.getInt("port"))
        // In smart mode the first DNS server is this https+local URL.
        assertEquals("https+local://223.5.5.5/dns-query", smart.getJSONObject("dns").getJSONArray("servers").getString(0))

        // Without TUN there are exactly two inbounds and none of them is tun. The outbound dials
        // the current node's server and port from Nodes directly.
        val direct = JSONObject(VlessConfig.build(enableTun = false))
        val inbounds = direct.getJSONArray("inbounds")
        assertEquals(2, inbounds.length())
        assertFalse((0 until inbounds.length()).any { inbounds.getJSONObject(it).getString("protocol") == "tun" })
        val out = direct.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(Nodes.server(Nodes.current()), out.getString("address"))
        assertEquals(Nodes.port(Nodes.current()), out.getInt("port"))
        // Only containment is checked, so the first DNS entry may be a URL or a plain address as
        // long as it includes this address.
        assertTrue(direct.getJSONObject("dns").getJSONArray("servers").getString(0).contains("8.8.8.8"))
    }
}
