/*
 * Stand-in for webview_flutter's pigeon reply handler that DispatchRunnable names
 * app.auth.SessionStore: the void reply callback of the webview stand-ins.
 */
package app.auth

typealias SessionStore = webview.VoidReplyCallback
