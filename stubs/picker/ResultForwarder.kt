/*
 * Stand-in for a picker's result forwarder: hands the picked items to its sink.
 */
package picker

class ResultForwarder(val sink: Sink) {
    fun interface Sink {
        fun deliver(items: ArrayList<*>)
    }
}
