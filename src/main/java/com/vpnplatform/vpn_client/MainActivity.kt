/*
 * The app's only activity. Its Flutter engine gets the vault plugin, the vpn channel
 * (VpnMethodHandler) and the platform channels, each served by a PlatformMethodHandler in its own
 * mode. It answers the VPN consent request (1401) that the vpn channel starts, and is the activity
 * that MainActivityHolder hands on.
 */
package com.vpnplatform.vpn_client

import android.content.Intent
import app.vpn.bridge.MainActivityHolder
import app.vpn.bridge.PlatformMethodHandler
import app.vpn.bridge.VpnMethodHandler
import app.vpn.bridge.VpnState
import com.wireguard.android.backend.GoBackend
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import vault.bridge.VaultPlugin
import tasks.ActionTask
import tunnel.TunnelRegistry

class MainActivity : FlutterActivity() {
    /** The reply of requestPermissionsIfNeeded while the consent screen shows. */
    @JvmField var vpnPermissionResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VaultPlugin())
        MainActivityHolder.activity = this
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.vpnplatform.vpn_client/vpn").setMethodCallHandler(VpnMethodHandler(this))
        // Modes 0–3 of PlatformMethodHandler: sync keep-alive, clipboard, updater, android utils.
        listOf("sync", "clipboard", "updater", "android_utils").forEachIndexed { mode, name ->
            MethodChannel(messenger, "com.vpnplatform.vpn_client/$name")
                .setMethodCallHandler(PlatformMethodHandler(this, mode))
        }
    }

    /** The consent screen's answer: true when the user gave the VPN consent. */
    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MainActivity.requestCode) {
            val result = vpnPermissionResult
            vpnPermissionResult = null
            result?.success(resultCode == RESULT_OK)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        if (MainActivityHolder.activity === this) MainActivityHolder.activity = null
        super.onDestroy()
    }

    /** MethodChannelHandler's tasks: [task] runs off the main thread; [result] gets its value or `vpn_error`. */
    fun runTask(result: MethodChannel.Result, task: () -> Any?) = VpnState.executor.execute(ActionTask(26, task, result))

    /** The process's tunnels (MethodChannelHandler), made as the vpn channel makes them when none are yet. */
    val tunnels: TunnelRegistry
        get() = synchronized(VpnState.lock) {
            VpnState.registry ?: TunnelRegistry().also {
                it.backend = GoBackend(applicationContext)
                VpnState.registry = it
            }
        }

    companion object {
        /** The VPN consent request's code. */
        const val requestCode = 1401
    }
}
