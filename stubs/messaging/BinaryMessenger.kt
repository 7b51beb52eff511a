/*
 * Stand-in for the messenger that webview_flutter's pigeon code names messaging.BinaryMessenger:
 * the Flutter embedding's messenger stand-in, whose handlers play the Dart side.
 */
package messaging

typealias BinaryMessenger = io.flutter.plugin.common.BinaryMessenger
