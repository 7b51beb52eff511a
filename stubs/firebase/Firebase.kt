/*
 * Stand-in for Firebase core's app and options (firebase package): the options an app is made
 * from, the app itself, and FirebaseAppLookup, which gives the app registered under a name or
 * registers a new one. Apps live in memory for the process; no service is contacted.
 */
package firebase

import android.content.Context

data class FirebaseOptionsData(
    val appId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val trackingId: String?,
    val messagingSenderId: String?,
    val storageBucket: String?,
    val measurementId: String?,
    val projectId: String?,
)

class FirebaseApp(val name: String, val options: FirebaseOptionsData, val context: Context)

object FirebaseAppLookup {
    private val apps = HashMap<String, FirebaseApp>()

    /**
     * The app named [name] (the default app when null); a new one is registered when none is.
     * An app already registered under the name with other options is an error.
     */
    @JvmStatic
    fun lookupApp(options: FirebaseOptionsData, context: Context, name: String?): FirebaseApp = synchronized(apps) {
        val appName = name ?: "[DEFAULT]"
        val existing = apps[appName]
        if (existing != null) {
            check(existing.options == options) { "FirebaseApp name $appName already exists with other options" }
            existing
        } else {
            FirebaseApp(appName, options, context.applicationContext ?: context).also { apps[appName] = it }
        }
    }
}
