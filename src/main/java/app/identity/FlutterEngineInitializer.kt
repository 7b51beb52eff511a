/*
 * Creates at most one Flutter engine per process, registers the vpn and boot_resume method
 * channels on it, runs the default Dart entrypoint and caches it under "main". Later calls see the
 * cached engine and return at once.
 */
package app.identity

import android.content.Context
import app.support.BootResumeHandler
import app.vpn.bridge.VpnMethodHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.MethodChannel

object FlutterEngineInitializer {
    fun initFlutterEngine(context: Context) {
        if (FlutterEngineCache.getInstance().get("main") != null) {
            return
        }

        // The application context is used so the engine does not hold on to whatever context the
        // caller passed.
        val engine = FlutterEngine(context.applicationContext, null)

        val appContext = context.applicationContext

        // Handlers are set before the Dart entrypoint runs, so Dart code calling these channels at
        // startup finds them registered.
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.vpnplatform.vpn_client/vpn",
        ).setMethodCallHandler(VpnMethodHandler(appContext))

        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.vpnplatform.vpn_client/boot_resume",
        ).setMethodCallHandler(BootResumeHandler(3))

        engine.dartExecutor.executeDartEntrypoint(
            DartEntrypoint.createDefault(),
            null,
        )

        // Caching happens only after the entrypoint starts; this put is what makes the check at
        // the top return early next time.
        FlutterEngineCache.getInstance().put("main", engine)
    }
}
