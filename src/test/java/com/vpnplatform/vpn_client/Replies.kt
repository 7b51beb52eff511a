package com.vpnplatform.vpn_client

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** The reply a channel gave, as the Dart side would see it. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode; message = errorMessage; done = true
    }
    override fun notImplemented() { code = "notImplemented"; done = true }
}

/** Waits (running the main looper) for this reply, ten seconds at most. */
fun Reply.await(): Reply {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return this
}

/** Sends [method] on [channel] of this engine and waits for its reply. */
fun FlutterEngine.call(channel: String, method: String, vararg args: Pair<String, Any?>): Reply =
    Reply().also { dartExecutor.send(channel, MethodCall(method, mapOf(*args)), it) }.await()
