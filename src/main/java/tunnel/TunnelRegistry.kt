/*
 * The vpn channel's tunnels, shared by every engine of the process: the backend (the tunnel
 * device), one TunnelId object a name (the backend tells the tunnel that is up by identity), the
 * config applied to each name, and the names that block took down while they were up and that
 * are to come up again after the quiet spell.
 */
package tunnel

import app.vpn.bridge.TunnelId
import com.wireguard.config.Config
import java.util.concurrent.ConcurrentHashMap

class TunnelRegistry {
    /** The GoBackend; TunnelAction and BlockTask cast it. */
    @JvmField var backend: Any? = null
    @JvmField var tunnels = ConcurrentHashMap<String, TunnelId>()
    @JvmField var configs = ConcurrentHashMap<String, Config>()
    @JvmField var needUpAfterQuiesce: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The one tunnel object for [name], made on first use. */
    fun tunnelFor(name: String): TunnelId = tunnels.computeIfAbsent(name) { TunnelId(it) }
}
