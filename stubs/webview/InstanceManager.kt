/*
 * Stand-in for webview_flutter's pigeon InstanceManager: the native objects that the Dart side
 * can reference, held by identity, given at construction or added with the Dart side's identifier.
 */
package webview

import java.util.Collections
import java.util.IdentityHashMap

class InstanceManager(vararg instances: Any) {
    private val known = Collections.synchronizedMap(IdentityHashMap<Any, Long?>()).apply { instances.forEach { put(it, null) } }

    fun addInstance(instance: Any, identifier: Long) {
        known[instance] = identifier
    }

    fun containsInstance(instance: Any?): Boolean = instance != null && known.containsKey(instance)
}
