/*
 * Wraps a tunnel name string as a value implementing d_2.
 */
package app.vpn.bridge

import N3.d_2

class TunnelId(@JvmField val name: String) : d_2
