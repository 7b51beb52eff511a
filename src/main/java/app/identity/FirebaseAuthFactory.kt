/*
 * Looks up the FirebaseApp named by a PigeonApp, gets its FirebaseAuth and forwards the app's
 * tenant id and auth domains to that instance before returning it.
 */
package app.identity

import app.lookup.FirebaseAppLookup
import app.pigeon.PigeonApp
import com.google.firebase.auth.FirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

object FirebaseAuthFactory {
    fun createAuth(app: PigeonApp): FirebaseAuth {
        val apps = FirebaseAppLookup.forName(app.appName)
        // The !! makes a null instance fail here with a NullPointerException rather than later in
        // a caller.
        val auth = FirebaseAuth.getInstance(apps)!!

        // Handle tenantId
        app.tenantId?.let { tenantId ->
            auth.f(tenantId)
        }

        // Handle custom auth domain
        FlutterFirebasePlugin.customAuthDomain.get(app.appName)?.let { customDomain ->
            auth.e(customDomain)
        }

        // Handle the auth domain carried by the app itself
        app.customAuthDomain?.let { authDomain ->
            auth.e(authDomain)
        }

        // When both the plugin map and the app carry a domain, e is called twice and the app's own
        // value is passed last.
        return auth
    }
}
