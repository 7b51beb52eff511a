/*
 * The pool that the vpn channel's blocking network work runs on (the local exit probe, the IPv6
 * source lookup), so that it never waits behind or holds up the tunnel work of VpnState.executor.
 */
package app.vpn.bridge

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object VpnExecutors {
    @JvmField val io: ExecutorService = Executors.newCachedThreadPool()
}
