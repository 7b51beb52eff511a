/*
 * applyConfig (kind 2): parses [config], a wg-quick text ([Interface] and [Peer] sections), with
 * WireGuard's own parser and keeps it under [tunnelName] in the registry's configs, where connect
 * takes it from. A config that does not parse throws, naming the section, the attribute and what
 * is wrong with it; the one kept before stays.
 */
package jobs

import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import tunnel.TunnelRegistry

class ConfigJob(
    val tunnels: TunnelRegistry,
    val tunnelName: String,
    val config: String,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        val parsed = try {
            Config.parse(config.reader().buffered())
        } catch (e: BadConfigException) {
            throw IllegalArgumentException("Invalid config: ${e.section} ${e.location} ${e.reason} ${e.text ?: ""}".trimEnd())
        }
        tunnels.configs[tunnelName] = parsed
        return null
    }
}
