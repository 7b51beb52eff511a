/*
 * Stand-in for webview_flutter's pigeon InstanceManager: the native objects that the Dart side
 * can reference, held by identity, given at construction.
 */
package webview

import java.util.Collections
import java.util.IdentityHashMap

class InstanceManager(vararg instances: Any) {
    private val known = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()).apply { addAll(instances) }

    fun containsInstance(instance: Any?): Boolean = instance != null && known.contains(instance)
}
