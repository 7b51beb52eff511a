/*
 * ipv6SourceFor (kind 0): the local IPv6 address the system would send from to [host] on [port],
 * or null. A UDP socket is connected, which only asks the routing table and sends nothing; a host
 * that is not an IPv6 literal (no name is looked up), a missing host or an unroutable target give
 * null. The answer reaches [result] on the main thread.
 */
package app.vpn.bridge

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import replies.ResultPost
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

class NetworkProbeTask(
    val context: Context,
    val host: String?,
    val port: Int,
    val result: MethodChannel.Result,
    val kind: Int,
) : Runnable {
    override fun run() {
        val source = try {
            // Only a literal (it holds ':') is parsed, so no DNS query leaves the device.
            val target = host?.takeIf { ':' in it }?.let { InetAddress.getByName(it) } as? Inet6Address
            target?.let {
                DatagramSocket().use { socket ->
                    socket.connect(InetSocketAddress(it, port))
                    (socket.localAddress as? Inet6Address)?.takeUnless { local -> local.isAnyLocalAddress }?.hostAddress
                }
            }
        } catch (e: Exception) {
            null
        }
        MainActivityHolder.handler.post(ResultPost(result, source, 2))
    }
}
