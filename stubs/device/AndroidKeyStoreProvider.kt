// Stands in for the device's "AndroidKeyStore" security provider: a software-only keystore held in
// memory (keys are JDK keys, no secure hardware). It serves the keystore itself, EC key pairs and
// AES keys generated from a KeyGenParameterSpec, and KeyInfo through the EC key factory.
package device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.interfaces.ECPrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "software keystore held in memory") {
    /** One keystore entry: the key, the public half's stand-in certificate and the spec it came from. */
    class Held(val key: Key, val certificate: Certificate?, val spec: KeyGenParameterSpec, val created: Date = Date())

    /** A private key held by the keystore: usable for signing, its encoded material not exported. */
    class HeldEcKey(val alias: String, private val key: ECPrivateKey) : ECPrivateKey by key {
        override fun getEncoded(): ByteArray? = null
        override fun getFormat(): String? = null
    }

    /** The least certificate that carries the public key of a generated pair. */
    class HeldCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("no encoding")
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "certificate for $key"
        override fun getPublicKey() = key
    }

    val held = ConcurrentHashMap<String, Held>()

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyPairGenerator", "EC") { EcGenerator() }
        service("KeyGenerator", "AES") { AesGenerator() }
        service("KeyFactory", "EC") { InfoFactory() }
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this, type, algorithm, "device.AndroidKeyStoreProvider\$$type", null, null) {
            override fun newInstance(constructorParameter: Any?) = make()
        })

    private fun specOf(params: AlgorithmParameterSpec?) =
        params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = held[alias]?.key
        override fun engineGetCertificateChain(alias: String) = held[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String) = held[alias]?.certificate
        override fun engineGetCreationDate(alias: String) = held[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases() = Collections.enumeration(held.keys.toList())
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = held.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = held[alias] ?: return null
            return when (val key = entry.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, arrayOf(entry.certificate!!))
                else -> KeyStore.SecretKeyEntry(key as SecretKey)
            }
        }
    }

    inner class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw java.security.InvalidParameterException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = specOf(params) }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            // This device has no secure element, as a software keystore reports.
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
            val jdk = KeyPairGenerator.getInstance("EC")
            jdk.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            val pair = jdk.generateKeyPair()
            val key = HeldEcKey(spec.keystoreAlias, pair.private as ECPrivateKey)
            held[spec.keystoreAlias] = Held(key, HeldCertificate(pair.public), spec)
            return KeyPair(pair.public, key)
        }
    }

    inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = specOf(params) }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
            val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            held[spec.keystoreAlias] = Held(key, null, spec)
            return key
        }
    }

    inner class InfoFactory : KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec?) = throw InvalidKeySpecException("not supported")
        override fun engineGeneratePrivate(keySpec: KeySpec?) = throw InvalidKeySpecException("not supported")
        override fun engineTranslateKey(key: Key?) = throw java.security.InvalidKeyException("not supported")
        override fun <T : KeySpec> engineGetKeySpec(key: Key?, keySpec: Class<T>): T {
            val alias = (key as? HeldEcKey)?.alias ?: throw InvalidKeySpecException("not a keystore key")
            if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("only KeyInfo")
            val s = held[alias]?.spec ?: throw InvalidKeySpecException("deleted")
            return keySpec.cast(KeyInfo(
                alias, false, KeyProperties.ORIGIN_GENERATED, s.keySize.takeIf { it > 0 } ?: 256,
                s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd, s.purposes,
                s.encryptionPaddings, s.signaturePaddings, if (s.isDigestsSpecified) s.digests else null, s.blockModes,
                s.isUserAuthenticationRequired, s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType,
                false, s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
                s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, s.maxUsageCount,
            ))
        }
    }
}
