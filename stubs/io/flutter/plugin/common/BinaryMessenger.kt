/*
 * Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common). No Dart and no
 * codec: it holds the handler set for each channel name and delivers the Dart side's method calls
 * to it.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Delivers [call] to the handler on [channel]; with no handler the call is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}
