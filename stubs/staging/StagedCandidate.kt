/*
 * Stand-in for a staged platform view candidate: work waiting for the host's views, run once they
 * are there.
 */
package staging

fun interface StagedCandidate {
    fun accept(views: MutableMap<Int, Any>)
}
