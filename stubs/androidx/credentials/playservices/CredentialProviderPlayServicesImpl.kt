/*
 * Stand-in for androidx.credentials' Play services provider: only the two listeners that report a
 * failure to the caller's callback.
 */
package androidx.credentials.playservices

import credentialerrors.CredentialStateError
import credentials.CredentialCallback
import kotlin.jvm.internal.Ref

class CredentialProviderPlayServicesImpl {
    companion object {
        /** Clearing the credential state failed with [e]. */
        @JvmStatic
        fun reportClearStateFailure(callback: CredentialCallback, e: Exception) {
            callback.onError(CredentialStateError(e.message))
        }

        /** The error already built in [error] goes to the callback. */
        @JvmStatic
        fun reportError(callback: CredentialCallback, error: Ref.ObjectRef<*>) {
            callback.onError(error.element)
        }
    }
}
