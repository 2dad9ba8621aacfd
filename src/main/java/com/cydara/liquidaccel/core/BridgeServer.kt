package com.cydara.liquidaccel.core

import android.net.VpnService

import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

// NIO 单线程回环 bridge:所有连接共用一个 selector 线程
class BridgeServer(private val vpn: VpnService, private val serverIp: String, private val serverPort: Int) {
    /**
     * Opened at construction but bound only in start, so port gives the assigned loopback port
     * only after start has run.
     */
    val srv = ServerSocketChannel.open()
    private val selector = Selector.open()
    /**
     * Written by stop from the caller's thread and read by the selector thread, hence volatile.
     */
    @Volatile private var alive = true
    val port: Int get() = srv.socket().localPort

    /**
     * c is the accepted client side and u the upstream side. c2u carries bytes read from c toward
     * u, and u2c the reverse. While a pending flag is false its buffer is in fill mode, and while
     * it is true the buffer has been flipped and still holds unsent bytes.
     */
    private class Link(val c: SocketChannel, val u: SocketChannel) : Closeable {
        val c2u = ByteBuffer.allocate(16384)
        val u2c = ByteBuffer.allocate(16384)
        var c2uPending = false  // c2u 缓冲待写入 u(背压)
        var u2cPending = false
        override fun close() { try { c.close() } catch (_: Exception) {}; try { u.close() } catch (_: Exception) {} }
    }

    fun start() {
        srv.configureBlocking(false)
        srv.bind(InetSocketAddress("127.0.0.1", 0))
        srv.register(selector, SelectionKey.OP_ACCEPT)
        Thread({ loop() }, "bridge-nio").apply { isDaemon = true; start() }
    }

    private fun loop() {
        try {
            while (alive) {
                // The 300 ms timeout lets the loop recheck alive even when no channel has events.
                selector.select(300)
                val it = selector.selectedKeys().iterator()
                while (it.hasNext()) {
                    // Removing the key from the selected set is required, otherwise it would be
                    // handled again on the next pass.
                    val k = it.next(); it.remove()
                    if (!k.isValid) continue
                    try {
                        // Only the first matching readiness is handled per pass; a key that is
                        // also writable is picked up again on a later select.
                        when {
                            k.isAcceptable -> accept()
                            k.isConnectable -> finishConnect(k)
                            k.isReadable -> read(k)
                            k.isWritable -> write(k)
                        }
                    } catch (_: Exception) { closeKey(k) }
                }
            }
        } catch (_: Exception) {}
    }

    private fun accept() {
        var c: SocketChannel? = null
        var u: SocketChannel? = null
        try {
            c = srv.accept() ?: return
            c.configureBlocking(false); c.socket().tcpNoDelay = true
            u = SocketChannel.open().apply { configureBlocking(false); socket().tcpNoDelay = true }
            vpn.protect(u.socket())  // 出站必须绕开 VPN(防回环)
            val l = Link(c, u)
            u.connect(InetSocketAddress(serverIp, serverPort))
            // Registered with no interest so nothing is read from the client until finishConnect
            // sees the upstream connection complete.
            c.register(selector, 0, l)
            u.register(selector, SelectionKey.OP_CONNECT, l)
            accepted++
        } catch (_: Exception) {
            failed++
            try { c?.close() } catch (_: Exception) {}
            try { u?.close() } catch (_: Exception) {}
        }
    }

    private fun finishConnect(k: SelectionKey) {
        val l = k.attachment() as Link
        val u = k.channel() as SocketChannel
        try {
            // False means the connect is still in progress; the key keeps OP_CONNECT and is
            // retried on the next select.
            if (!u.finishConnect()) return
            k.interestOps(SelectionKey.OP_READ)
            // If the client channel no longer has a key here, the whole link is closed instead of
            // leaving the upstream half open.
            l.c.keyFor(selector)?.interestOps(SelectionKey.OP_READ) ?: closeKey(k)
        } catch (_: Exception) { closeKey(k) }
    }

    private fun read(k: SelectionKey) {
        val l = k.attachment() as Link
        val ch = k.channel() as SocketChannel
        // Direction is decided by channel identity: reads from c feed c2u, reads from u feed u2c.
        val fromClient = (ch == l.c)
        val buf = if (fromClient) l.c2u else l.u2c
        // 背压:另一端 pending 写时不读,靠 TCP 对端控制(清掉 OP_READ,等写完再开)
        if ((fromClient && l.c2uPending) || (!fromClient && l.u2cPending)) {
            // Dropping OP_READ stops the selector from waking repeatedly on a readable channel
            // whose buffer cannot be reused yet.
            k.interestOps(k.interestOps() and SelectionKey.OP_READ.inv())
            return
        }
        val n = ch.read(buf)
        // End of stream on either side closes both channels; there is no half-close.
        if (n < 0) { closeLink(l); return }
        if (n > 0) {
            buf.flip()
            val dst = if (fromClient) l.u else l.c
            try { dst.write(buf) } catch (_: Exception) { closeKey(k); return }
            // Example: 16384 bytes read and the destination accepts 10000, leaving 6384 unsent, so
            // the pending flag is set and OP_WRITE is added on the destination's key.
            if (buf.hasRemaining()) {
                if (fromClient) l.c2uPending = true else l.u2cPending = true
                // 攒不下:等对端可写时继续,期间停读
                (if (fromClient) l.u else l.c).keyFor(selector)?.let {
                    it.interestOps(it.interestOps() or SelectionKey.OP_WRITE)
                }
            } else buf.clear()
        }
    }

    /**
     * Retries the unsent bytes. A partial write leaves flags and interest ops unchanged for the
     * next OP_WRITE. A complete write clears the buffer and pending flag, adds OP_READ back and
     * removes OP_WRITE from k.
     */
    private fun flush(k: SelectionKey, l: Link, toClient: Boolean, buf: ByteBuffer) {
        val ch = if (toClient) l.c else l.u
        try { ch.write(buf) } catch (_: Exception) { closeKey(k); return }
        if (!buf.hasRemaining()) {
            buf.clear()
            if (toClient) l.u2cPending = false else l.c2uPending = false
            val srcKey = (if (toClient) l.c else l.u).keyFor(selector)
            srcKey?.let { it.interestOps(it.interestOps() or SelectionKey.OP_READ) }  // 恢复读
            k.interestOps(k.interestOps() and SelectionKey.OP_WRITE.inv())
        }
    }

    private fun write(k: SelectionKey) {
        val l = k.attachment() as Link
        val ch = k.channel() as SocketChannel
        val toClient = (ch == l.c)
        val buf = if (toClient) l.u2c else l.c2u
        val pending = if (toClient) l.u2cPending else l.c2uPending
        // With nothing pending OP_WRITE is removed, since a writable socket would otherwise wake
        // select on every pass.
        if (!pending) { k.interestOps(k.interestOps() and SelectionKey.OP_WRITE.inv()); return }
        flush(k, l, toClient, buf)
    }

    private fun closeLink(l: Link) { l.close() }
    /**
     * Closes both channels of the attached link when there is one, then the key's own channel,
     * which covers the server key with no attachment.
     */
    private fun closeKey(k: SelectionKey) {
        try { (k.attachment() as? Link)?.let { closeLink(it) } } catch (_: Exception) {}
        try { k.channel().close() } catch (_: Exception) {}
    }

    /**
     * Incremented only on the selector thread; volatile so other threads read current values.
     */
    @Volatile var accepted = 0L
    @Volatile var failed = 0L
    /**
     * Closing the selector makes the blocked select fail, which the outer catch in loop absorbs,
     * ending the thread.
     */
    fun stop() {
        alive = false
        try { selector.keys().forEach { try { (it.attachment() as? Link)?.let { closeLink(it) } } catch (_: Exception) {} } } catch (_: Exception) {}
        try { srv.close() } catch (_: Exception) {}
        try { selector.close() } catch (_: Exception) {}
    }
}
