/*
 * Stand-in for webview_flutter's pigeon reply handler (the callback given to a channel send): reads
 * the Dart side's reply list and completes the result callback with success or the reply's error.
 */
package app.auth

import errors.ErrorFactory

class SessionStore(private val callback: (Result<Unit>) -> Unit, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {
        if (reply !is List<*>) {
            callback(Result.failure(ErrorFactory.create("channel-error", "No reply on the channel.", "")))
        } else if (reply.size > 1) {
            callback(Result.failure(ErrorFactory.create(reply[0] as String, reply[1] as String?, reply[2])))
        } else {
            callback(Result.success(Unit))
        }
    }
}
