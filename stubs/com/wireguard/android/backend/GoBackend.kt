/*
 * Stand-in for WireGuard's GoBackend (com.wireguard.android.backend), the tunnel device, under the
 * short member names the code calls: c(tunnel, state, config) brings a tunnel up or down and
 * answers the state it is then in, b(tunnel) gives its per-peer statistics, and c is the tunnel
 * that is up. There is no device: it keeps in memory the one tunnel that is up (as the real
 * backend, bringing one up takes the other down), needs the VPN consent to bring one up, and
 * counts per peer of its config; no packet moves, so the counters of a tunnel stay zero.
 */
package com.wireguard.android.backend

import N3.a_2
import N3.b_2
import N3.c_2
import N3.d_2
import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config

class GoBackend(private val context: Context) {
    /** The tunnel that is up, or null. */
    @JvmField @Volatile var c: d_2? = null
    private var peers = HashMap<Q3.c_2, b_2>()

    @Synchronized
    fun c(tunnel: d_2, state: c_2, config: Config?): c_2 {
        if (state == c_2.UP) {
            requireNotNull(config) { "Trying to bring up a tunnel with no config" }
            check(VpnService.prepare(context) == null) { "VPN permission not granted" }
            c = tunnel
            peers = HashMap(config.peers.associate { it.publicKey to b_2(0, 0, 0) })
        } else if (c === tunnel) {
            c = null
            peers = HashMap()
        }
        return if (c === tunnel) c_2.UP else c_2.DOWN
    }

    @Synchronized
    fun b(tunnel: d_2): a_2 = a_2(if (c === tunnel) HashMap(peers) else HashMap())
}
