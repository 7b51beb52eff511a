/*
 * Stand-ins for webview_flutter's WebViewClient pigeon types (webview package): the client host
 * and its API, the registrar that holds the messenger, codec and instance manager, and the reply
 * handlers that turn the Dart side's reply list into a Result for the sender's callback (a list
 * of more than one element is an error; no list is a channel error).
 */
package webview

import diagnostics.PigeonError
import messaging.BinaryMessenger
import model.PigeonReply

class PigeonRegistrar(
    val binaryMessenger: BinaryMessenger,
    val instanceManager: InstanceManager,
    private val codec: Any? = null,
) {
    fun getMessageCodec(): Any? = codec
}

class WebViewClientApi(val binding: PigeonRegistrar)

class WebViewClientHost(val api: WebViewClientApi)

private fun outcome(reply: Any?): Result<Any?> = when {
    reply !is List<*> -> Result.failure(PigeonError("channel-error", "Unable to establish connection on channel.", ""))
    reply.size > 1 -> Result.failure(PigeonError(reply[0] as String, reply[1] as String?, reply[2]))
    else -> Result.success(reply.firstOrNull())
}

/** Hands the reply's value (or its error) to [callback]; [kind] is kept. */
class ReplyCallback(private val callback: (Result<Any?>) -> Unit, private val kind: Int) : PigeonReply {
    override fun reply(reply: Any?) = callback(outcome(reply))
}

/** Hands success without a value (or the error) to [callback]; [kind] is kept. */
class VoidReplyCallback(private val callback: (Result<Unit>) -> Unit, private val kind: Int) : PigeonReply {
    override fun reply(reply: Any?) = callback(outcome(reply).map { })
}
