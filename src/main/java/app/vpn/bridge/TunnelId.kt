/*
 * Wraps a tunnel name string as a Tunnel.
 */
package app.vpn.bridge

import com.wireguard.android.backend.Tunnel

class TunnelId(@JvmField val name: String) : Tunnel
