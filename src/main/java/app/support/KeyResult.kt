package app.support

import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

/**
 * An identity key held in the AndroidKeyStore under [alias] (kind 6: the P-256 signing identity):
 * signs with SHA-256 and ECDSA, gives its public key (X.509 encoded), and carries how the platform
 * says the key is protected ([hardwareBacking], a HardwareBacking).
 */
class KeyResult(kind: Int, val hardwareBacking: Any, private val alias: String) {
    fun sign(message: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(store().getKey(alias, null) as PrivateKey)
        signature.update(message)
        return signature.sign()
    }

    fun publicKey(): ByteArray = store().getCertificate(alias).publicKey.encoded

    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}
