/*
 * Stand-in for the messenger that webview_flutter's pigeon code names messaging.Messenger: the
 * Flutter embedding's messenger stand-in, as messaging.BinaryMessenger is.
 */
package messaging

typealias Messenger = io.flutter.plugin.common.BinaryMessenger
