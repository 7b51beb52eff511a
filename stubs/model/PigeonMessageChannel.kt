/*
 * Stand-in for pigeon's basic message channel (model.PigeonMessageChannel): send hands the
 * message list to the Dart side as a call named after the channel on the stand-in messenger, and
 * passes the Dart side's reply on as pigeon does: a list ([] or [value] for success, [code,
 * message, details] for an error), or null when no handler answered the channel. The codec and
 * task queue are kept; the stand-in messenger carries objects, not bytes.
 */
package model

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import messaging.BinaryMessenger

fun interface PigeonReply {
    fun reply(reply: Any?)
}

class PigeonMessageChannel(
    private val messenger: BinaryMessenger,
    val name: String,
    val codec: Any?,
    val taskQueue: Any?,
) {
    fun send(message: Any?, callback: PigeonReply) {
        messenger.send(name, MethodCall(name, message), object : MethodChannel.Result {
            override fun success(result: Any?) = callback.reply(result as? List<*> ?: listOf(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                callback.reply(listOf(errorCode, errorMessage, errorDetails))
            override fun notImplemented() = callback.reply(null)
        })
    }
}
