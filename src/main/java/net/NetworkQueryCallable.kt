/*
 * Dispatches on [id] to one of four unrelated jobs done against [target]: mapping a feature's
 * capability type to an index, tearing down a registered session, finding an MTU for a usable
 * network, or reporting that an activity is fully drawn. [target] is cast to whatever type each
 * branch expects, so an [id] paired with the wrong [target] fails with a ClassCastException.
 */
package net

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import camera.Capability
import java.net.NetworkInterface
import vault.bridge.DocumentSync

// Runs one of several small actions on [target]; [id] picks which one.
class NetworkQueryCallable(
    @JvmField val target: Any?,
    @JvmField val id: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (id) {
            // Indices 0 to 3 follow the listed capabilities; for example, FPS_RANGE gives 1.
            0 ->
                when ((target as Feature).type()) {
                    Capability.DYNAMIC_RANGE -> 0
                    Capability.FPS_RANGE -> 1
                    Capability.VIDEO_STABILIZATION -> 2
                    Capability.IMAGE_FORMAT -> 3
                }

            1 -> {
                val key = target as String
                // The whole teardown runs under DocumentSync.lock, so code taking the same lock
                // sees the session either fully registered or fully removed.
                synchronized(DocumentSync.lock) {
                    // An unknown or already removed key throws, so tearing down the same key a
                    // second time fails.
                    val session =
                        DocumentSync.groups.remove(key)
                            ?: throw IllegalStateException("unavailable")
                    // Failures while unregistering the observer are swallowed, so the entries and
                    // resources below are still cleaned up.
                    try {
                        val observer = session.observer
                        if (observer != null) {
                            session.observerContext?.contentResolver?.unregisterContentObserver(observer)
                        }
                    } catch (e: Exception) {
                    }
                    // Drop every entry that belongs to this session ("<key>:...").
                    val staleKeys = DocumentSync.pendingOperations.keys.filter { it.startsWith("$key:") }
                    for (staleKey in staleKeys) {
                        DocumentSync.pendingOperations.remove(staleKey)
                    }
                    // The finally block closes the handle even when release throws, and that
                    // exception still propagates afterwards.
                    try {
                        session.lock.release()
                    } finally {
                        session.file.close()
                    }
                }
                Unit
            }

            2 -> {
                val context = target as Context
                // Best-effort lookup of the smallest MTU of the usable networks; null when unknown.
                try {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val active = cm.activeNetwork
                    val activeCaps = if (active != null) cm.getNetworkCapabilities(active) else null

                    // Only networks that are validated, have internet access and are not VPNs
                    // qualify, and a network without capabilities is dropped.
                    val suitable =
                        cm.allNetworks
                            .mapNotNull { network ->
                                cm.getNetworkCapabilities(network)?.let { capabilities ->
                                    network to capabilities
                                }
                            }.filter { (_, capabilities) ->
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            }.map { it.first }

                    // If the active network qualifies, it is used alone. Otherwise a qualifying
                    // network is kept only when the transport check yields true. With no active
                    // capabilities the let gives null, which is not true, so nothing is kept.
                    val pool =
                        if (suitable.contains(active)) {
                            // The !! cannot fail here, because suitable holds only non-null
                            // networks and contains(null) is therefore false.
                            listOf(active!!)
                        } else {
                            suitable.filter { network ->
                                val candidate = cm.getNetworkCapabilities(network) ?: return@filter false
                                activeCaps?.let { activeCapabilities ->
                                    listOf(
                                        NetworkCapabilities.TRANSPORT_WIFI,
                                        NetworkCapabilities.TRANSPORT_CELLULAR,
                                        NetworkCapabilities.TRANSPORT_ETHERNET,
                                    ).any { transport ->
                                        activeCapabilities.hasTransport(transport) && candidate.hasTransport(transport)
                                    }
                                } == true
                            }
                        }

                    pool
                            .mapNotNull { network ->
                                cm.getLinkProperties(network)?.run {
                                    // Below API 29 the mtu property is not read and 0 is used,
                                    // which the positive filter later drops.
                                    val androidMtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mtu else 0
                                    // A missing interface name or an unknown interface also gives
                                    // 0.
                                    val nicMtu =
                                        interfaceName?.let { name ->
                                            NetworkInterface.getByName(name)?.mtu ?: 0
                                        } ?: 0
                                    // Only positive values reach minOrNull; for example, androidMtu 0
                                    // and nicMtu 1500 pass just 1500.
                                    listOf(androidMtu, nicMtu).filter { it > 0 }.minOrNull()
                                }
                            }.minOrNull()
                } catch (e: Exception) {
                    null
                }
            }

            else -> {
                (target as Activity).reportFullyDrawn()
                // Every id other than 0, 1 and 2 reaches this branch, which needs an Activity
                // target and always answers null.
                null
            }
        }
}
