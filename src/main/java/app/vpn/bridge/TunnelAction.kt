/*
 * Performs one tunnel operation as a function from tunnel name to reply value, with kind choosing
 * the handshake time, up, down, status or transfer totals. Each branch resolves the tunnel with
 * tunnels.tunnelFor and works on tunnels.backend cast to GoBackend, so a backend of another type
 * throws ClassCastException. Any kind other than 0 to 3 falls through to the transfer stats
 * branch.
 */
package app.vpn.bridge

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import tunnel.TunnelRegistry
import java.util.Locale

/// One operation on the tunnel named by the argument; [kind] picks which.
class TunnelAction(
    val tunnels: TunnelRegistry, val kind: Int,
) : (String) -> Any {
    override fun invoke(id: String): Any {
        return when (kind) {
            // Latest handshake time over all peers; 0 if none.
            KIND_GET_LATEST_HANDSHAKE -> {
                val tunnel = tunnels.tunnelFor(id)
                val peers = (tunnels.backend as GoBackend).getStatistics(tunnel).peers
                var latest = 0L
                // The keys are copied to an array before looping, and a missing entry is skipped.
                // For example, peers with handshakes at 100 and 250 give 250.
                for (peer in peers.keys.toTypedArray()) {
                    val stats = peers[peer] ?: continue
                    latest = maxOf(latest, stats.latestHandshakeEpochMillis)
                }
                latest
            }

            KIND_UP -> {
                val tunnel = tunnels.tunnelFor(id)
                // error throws IllegalStateException, so up fails before the backend is called
                // when no config is stored for id.
                val config = tunnels.configs[id]
                    ?: error("No config applied for tunnel '$id'. Call applyConfig first.")
                // The returned state name is lower-cased with Locale.ROOT, so UP becomes "up"
                // whatever the device locale.
                tunnels.needUpAfterQuiesce.remove(id)
                (tunnels.backend as GoBackend).setState(tunnel, Tunnel.State.UP, config).name.lowercase(Locale.ROOT)
            }

            KIND_DOWN -> {
                val tunnel = tunnels.tunnelFor(id)
                tunnels.needUpAfterQuiesce.remove(id)
                (tunnels.backend as GoBackend).setState(tunnel, Tunnel.State.DOWN, null).name.lowercase(Locale.ROOT)
            }

            // "up" when the backend's current tunnel is this one, else "down".
            KIND_GET_STATUS -> {
                val tunnel = tunnels.tunnelFor(id)
                // The comparison is by identity (===), so only the very same tunnel object held in
                // currentTunnel counts as up.
                val state = if ((tunnels.backend as GoBackend).currentTunnel === tunnel) Tunnel.State.UP else Tunnel.State.DOWN
                state.name.lowercase(Locale.ROOT)
            }

            // Received and sent bytes summed over all peers.
            else -> {
                val tunnel = tunnels.tunnelFor(id)
                val peers = (tunnels.backend as GoBackend).getStatistics(tunnel).peers
                var rx = 0L
                var tx = 0L
                // For example, peers with rxBytes=10, txBytes=5 and rxBytes=20, txBytes=7 give
                // rx_bytes 30 and tx_bytes 12.
                for (peer in peers.keys.toTypedArray()) {
                    val stats = peers[peer] ?: continue
                    rx += stats.rxBytes
                    tx += stats.txBytes
                }
                mapOf(
                    "rx_bytes" to rx,
                    "tx_bytes" to tx,
                )
            }
        }
    }

    companion object {
        @JvmStatic val KIND_GET_LATEST_HANDSHAKE = 0
        @JvmStatic val KIND_UP = 1
        @JvmStatic val KIND_DOWN = 2
        @JvmStatic val KIND_GET_STATUS = 3
        @JvmStatic val KIND_GET_TRANSFER_STATS = 4
    }
}
