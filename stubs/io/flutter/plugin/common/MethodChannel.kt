/*
 * Stand-in for the Flutter embedding's MethodChannel (io.flutter.plugin.common): a named channel
 * on a BinaryMessenger. Setting a handler registers it on the messenger under the channel's name;
 * the Dart side's calls on that name reach it through BinaryMessenger.send.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** The reply to one method call: exactly one of its three members is called. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }
}
