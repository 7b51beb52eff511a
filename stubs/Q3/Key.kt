/*
 * Stand-in for WireGuard's key type under the short name the code uses: the library's own
 * com.wireguard.crypto.Key (a 32-byte Curve25519 key), served on Maven Central in
 * com.wireguard.android:tunnel.
 */
package Q3

typealias c_2 = com.wireguard.crypto.Key
