/*
 * The app's only activity. Its Flutter engine gets the vault plugin and the platform channels, each
 * served by a PlatformMethodHandler in its own mode.
 */
package com.vpnplatform.vpn_client

import app.vpn.bridge.PlatformMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import vault.bridge.VaultPlugin

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VaultPlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Modes 0–3 of PlatformMethodHandler: sync keep-alive, clipboard, updater, android utils.
        listOf("sync", "clipboard", "updater", "android_utils").forEachIndexed { mode, name ->
            MethodChannel(messenger, "com.vpnplatform.vpn_client/$name")
                .setMethodCallHandler(PlatformMethodHandler(this, mode))
        }
    }
}
