/*
 * block (kind 2): quiets the named tunnel. When it is the tunnel that is up, it is taken down and
 * its name goes into needUpAfterQuiesce, which remembers that it was up; a later connect or
 * disconnect drops the name. Answers the tunnel's state, "down".
 */
package actions

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import tunnel.TunnelRegistry
import java.util.Locale

class BlockTask(
    val kind: Int,
    val tunnels: TunnelRegistry,
    val context: Context,
) : (String) -> Any {
    override fun invoke(id: String): Any {
        val tunnel = tunnels.tunnelFor(id)
        val backend = tunnels.backend as GoBackend
        if (backend.currentTunnel === tunnel) {
            tunnels.needUpAfterQuiesce.add(id)
        }
        return backend.setState(tunnel, Tunnel.State.DOWN, null).name.lowercase(Locale.ROOT)
    }
}
