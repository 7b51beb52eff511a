/*
 * The boot engine's `boot_resume` channel (kind 3): its Dart calls `complete` once it has resumed
 * the VPN after the boot, which finishes the held boot broadcast and drops the timeout.
 */
package app.support

import app.vpn.bridge.PendingVpnStarter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BootResumeHandler(val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "complete") {
            PendingVpnStarter.cancelPending()
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
