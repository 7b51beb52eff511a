/*
 * Stand-in for a listener told a tracked value when it changes.
 */
package listeners

fun interface ValueListener {
    fun onChanged(value: Any?)
}
