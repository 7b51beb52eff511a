/*
 * Stand-in for webview_flutter's callback that BackgroundTask names without an import (so under
 * its own package): it takes the outcome of a message sent to the Dart side and keeps the last
 * one. [kind] is kept.
 */
package app.tasks

class ReplyHolder(private val kind: Int) : (Result<Any?>) -> Unit {
    @Volatile
    var outcome: Result<Any?>? = null
        private set

    override fun invoke(result: Result<Any?>) {
        outcome = result
    }
}
