/*
 * Stand-in for a state tracker: the state it last saw.
 */
package trackers

open class StateTracker {
    @Volatile
    var currentState: Any? = null
}
