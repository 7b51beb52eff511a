/*
 * Process-wide state of the vpn channel: the TunnelRegistry that every engine's VpnMethodHandler
 * shares (built once under lock), and the single thread that runs the tunnel work in order.
 */
package app.vpn.bridge

import tunnel.TunnelRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object VpnState {
    @JvmField val lock = Any()

    /** Set once, under [lock], by the first vpn channel call. */
    @JvmField @Volatile var registry: TunnelRegistry? = null

    /** Tunnel actions, configs and the MTU query run here one after another, off the main thread. */
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
