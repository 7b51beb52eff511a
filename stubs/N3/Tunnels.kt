/*
 * Stand-in for WireGuard's tunnel types (com.wireguard.android.backend) under the short names the
 * code uses: d_2 a tunnel (Tunnel), c_2 its state (Tunnel.State), a_2 a tunnel's statistics
 * (Statistics: b maps each peer's public key to its counters) and b_2 one peer's counters
 * (Statistics.PeerStats: a received bytes, b sent bytes, c latest handshake in epoch milliseconds).
 */
package N3

/** A tunnel the backend can bring up or down. */
interface d_2

enum class c_2 { DOWN, UP }

class a_2(@JvmField val b: HashMap<Q3.c_2, b_2>)

class b_2(@JvmField val a: Long, @JvmField val b: Long, @JvmField val c: Long)
