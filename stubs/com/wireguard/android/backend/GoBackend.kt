/*
 * Stand-in for WireGuard's GoBackend (com.wireguard.android.backend), the tunnel device, with the
 * members the code calls: setState(tunnel, state, config) brings a tunnel up or down and answers
 * the state it is then in, getStatistics(tunnel) gives its per-peer statistics, and currentTunnel
 * is the tunnel that is up. There is no device: it keeps in memory the one tunnel that is up (as the real
 * backend, bringing one up takes the other down), needs the VPN consent to bring one up, and
 * counts per peer of its config; no packet moves, so the counters of a tunnel stay zero.
 */
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config
import com.wireguard.crypto.Key

class GoBackend(private val context: Context) {
    /** The tunnel that is up, or null. */
    @JvmField @Volatile var currentTunnel: Tunnel? = null
    private var peers = HashMap<Key, Statistics.PeerStats>()

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            requireNotNull(config) { "Trying to bring up a tunnel with no config" }
            check(VpnService.prepare(context) == null) { "VPN permission not granted" }
            currentTunnel = tunnel
            peers = HashMap(config.peers.associate { it.publicKey to Statistics.PeerStats(0, 0, 0) })
        } else if (currentTunnel === tunnel) {
            currentTunnel = null
            peers = HashMap()
        }
        return if (currentTunnel === tunnel) Tunnel.State.UP else Tunnel.State.DOWN
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics = Statistics(if (currentTunnel === tunnel) HashMap(peers) else HashMap())
}
