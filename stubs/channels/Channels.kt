/*
 * Stand-in for the plugin channel type an intent handler.
 */
package channels

import android.content.Intent

fun interface IntentHandler {
    fun handle(intent: Intent)
}
