/*
 * Stand-ins for the Firebase core plugin's initialization types (initialization package): the
 * options message that the Dart side sends, and the initializer that turns an initialized app
 * into the reply map (its name and options).
 */
package initialization

import firebase.FirebaseApp

class FirebaseConfig(
    val apiKey: String?,
    val appId: String?,
    val messagingSenderId: String?,
    val projectId: String?,
    val authDomain: String? = null,
    val databaseUrl: String? = null,
    val storageBucket: String? = null,
    val trackingId: String? = null,
)

class FirebaseAppInitializer {
    fun appToMap(app: FirebaseApp): Map<String, Any?> = mapOf(
        "name" to app.name,
        "options" to mapOf(
            "apiKey" to app.options.apiKey,
            "appId" to app.options.appId,
            "messagingSenderId" to app.options.messagingSenderId,
            "projectId" to app.options.projectId,
            "databaseURL" to app.options.databaseUrl,
            "storageBucket" to app.options.storageBucket,
            "trackingId" to app.options.trackingId,
        ),
    )
}
