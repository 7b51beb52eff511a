/*
 * Turns a pigeon sign-in request into an AuthResultHolder carrying the provider id, scopes and
 * custom parameters. It also resolves a FirebaseAuth for a named app, passes its tenant id to f
 * and returns its field f.
 */
package app.identity

import android.os.Bundle
import app.auth.AuthResultHolder
import app.lookup.FirebaseAppLookup
import app.pigeon.PigeonApp
import app.pigeon.PigeonSignInRequest
import app.util.CollectionUtils
import com.google.firebase.auth.FirebaseAuth

object AuthMapper {
    fun createCredential(credential: PigeonSignInRequest): AuthResultHolder {
        // Uses the default app, unlike getAuth, which looks the app up by name.
        val auth = FirebaseAuth.getInstance()
        val builder = AuthResultHolder.newBuilder(auth, credential.providerId)
        // Scopes go straight into the builder's payload Bundle, while custom parameters go through
        // the builder.
        val extras = builder.payload as Bundle

        credential.scopes?.let { scopes ->
            val scopesList = CollectionUtils.toArrayList(scopes)
            extras.putStringArrayList("com.google.firebase.auth.KEY_PROVIDER_SCOPES", ArrayList(scopesList))
        }

        credential.customParameters?.let { customParams ->
            val params = HashMap<String, String>()
            // Entries with a null key or value are dropped, e.g. {"a": null, "b": "x"} yields
            // {"b": "x"}.
            customParams.forEach { (key, value) ->
                if (key != null && value != null) {
                    params[key] = value
                }
            }
            builder.setCustomParameters(params)
        }

        return AuthResultHolder(extras, 14)
    }

    fun getAuth(pigeonApp: PigeonApp): Z2.e_2? {
        val app = FirebaseAuth.getInstance(FirebaseAppLookup.forName(pigeonApp.appName))
        pigeonApp.tenantId?.let { app.f(it) }
        return app.f
    }
}
