/*
 * Stand-ins for the plugin channel types: an intent handler, a computation whose answer completes a
 * task, and the pigeon message channel (the one that BackgroundTask names model.PigeonMessageChannel).
 */
package channels

import android.content.Intent

fun interface IntentHandler {
    fun handle(intent: Intent)
}

fun interface TreeRoot {
    fun compute(): Any?
}

typealias PigeonChannel = model.PigeonMessageChannel
