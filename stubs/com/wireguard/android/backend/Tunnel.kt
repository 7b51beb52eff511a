/*
 * Stand-in for WireGuard's tunnel types (com.wireguard.android.backend), called members only: a
 * tunnel (Tunnel), its state (Tunnel.State), a tunnel's statistics (Statistics: peers maps each
 * peer's public key to its counters) and one peer's counters (Statistics.PeerStats: received bytes,
 * sent bytes, latest handshake in epoch milliseconds).
 */
package com.wireguard.android.backend

import com.wireguard.crypto.Key

/** A tunnel the backend can bring up or down. */
interface Tunnel {
    enum class State { DOWN, UP }
}

class Statistics(@JvmField val peers: HashMap<Key, PeerStats>) {
    class PeerStats(@JvmField val rxBytes: Long, @JvmField val txBytes: Long, @JvmField val latestHandshakeEpochMillis: Long)
}
