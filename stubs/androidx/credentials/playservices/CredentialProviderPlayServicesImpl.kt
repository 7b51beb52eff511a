/*
 * Stand-in for androidx.credentials' Play services provider: only the two listeners (compiled as
 * synthetic static methods) that report a failure to the caller's callback.
 */
package androidx.credentials.playservices

import credentialerrors.CredentialStateError
import credentials.CredentialCallback
import kotlin.jvm.internal.Ref

class CredentialProviderPlayServicesImpl {
    companion object {
        /** Clearing the credential state failed with [e]. */
        @JvmStatic
        fun `$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(callback: CredentialCallback, e: Exception) {
            callback.onError(CredentialStateError(e.message))
        }

        /** The error already built in [error] goes to the callback. */
        @JvmStatic
        fun `$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(callback: CredentialCallback, error: Ref.ObjectRef<*>) {
            callback.onError(error.element)
        }
    }
}
