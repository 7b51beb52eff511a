/*
 * Stand-in for the Flutter embedding's MethodCall (io.flutter.plugin.common): a method name and
 * its arguments, as the Dart side sends them. Arguments are a map or a single value.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The named argument, or null when the arguments are absent or hold no such key. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map")
    }
}
