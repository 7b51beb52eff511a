/*
 * Stand-ins for the plugin channel types: an intent handler, a computation whose answer completes a
 * task, and the pigeon message channel (a basic message channel with a codec over a binary
 * messenger).
 */
package channels

import android.content.Intent
import messaging.Messenger
import java.nio.ByteBuffer

fun interface IntentHandler {
    fun handle(intent: Intent)
}

fun interface TreeRoot {
    fun compute(): Any?
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): Any?
}

/** Sends messages encoded by [codec] on channel [name]; the reply comes back decoded. */
class PigeonChannel(
    private val messenger: Messenger,
    private val name: String,
    private val codec: MessageCodec,
    private val taskQueue: Any?
) {
    fun send(message: Any?, reply: (Any?) -> Unit) {
        messenger.send(name, codec.encodeMessage(message)) { reply(codec.decodeMessage(it)) }
    }
}
