/*
 * Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart): the
 * engine's messenger. No Dart runs, so executeDartEntrypoint starts nothing; the start command
 * plays the Dart side through send.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger get() = this

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            // As the engine does, a handler's uncaught exception becomes an error reply.
            result.error("error", e.message, null)
        }
    }

    class DartEntrypoint(val dartEntrypointFunctionName: String) {
        companion object {
            @JvmStatic fun createDefault() = DartEntrypoint("main")
        }
    }
}
