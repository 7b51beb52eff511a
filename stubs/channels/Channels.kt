/*
 * Stand-in for the plugin channels' intent handler: takes an intent handed to the plugin.
 */
package channels

import android.content.Intent

fun interface IntentHandler {
    fun handle(intent: Intent)
}
