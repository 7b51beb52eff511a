package app.service

import android.security.keystore.KeyGenParameterSpec
import java.security.SecureRandom

/** Key generation settings of API 28 and later. */
object KeyGenCompat {
    /**
     * Asks for the key in StrongBox, with an attestation certificate chain over a fresh challenge.
     * Without a StrongBox the generation throws StrongBoxUnavailableException and the caller retries.
     */
    fun configureKeyGenForAttestation(spec: KeyGenParameterSpec.Builder) {
        spec.setIsStrongBoxBacked(true)
            .setAttestationChallenge(ByteArray(32).also { SecureRandom().nextBytes(it) })
    }
}
