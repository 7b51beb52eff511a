/*
 * Loads or creates a per-account P-256 signing key in the Android keystore and reports how the
 * platform says the key is protected. A marker file in the app's files directory records the first
 * hardware-backed result. Later calls check for that marker and throw rather than return a
 * software-only key. Software-only results add a UTC-timestamped line to a log file instead of
 * writing the marker. A separate method deletes the base alias and every per-account alias.
 */
package app.identity

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import app.common.IdentityDowngradeException
import app.service.KeyGenCompat
import app.support.KeyResult
import vault.bridge.HardwareBacking
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HardwareIdentity{
// Hardware-backed P-256 keypair in the AndroidKeyStore.
// Generates the keypair on first use and persists a hardware-backed marker.
// If hardware backing is not available, falls back to a software keypair with
// an explicit security warning written to the identity-security.log file.
fun loadOrCreateIdentity(context: Context, accountSuffix: String): KeyResult {
  // The suffix is either empty, which selects the base alias, or exactly 16 lowercase hex
  // characters, so "0123456789abcdef" yields vault_identity_0123456789abcdef, while uppercase hex
  // fails with IllegalArgumentException.
  require(accountSuffix.isEmpty() || accountSuffix.matches(Regex("^[0-9a-f]{16}$"))) { "invalid account suffix" }
  val alias = if (accountSuffix.isEmpty()) "vault_identity" else "vault_identity_$accountSuffix"
  val ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null)
  // Detect if this device previously had hardware-backed key (persisted marker)
  val identityMarker = File(context.filesDir, "identity.hardware")
  // The marker is read before any key work, so the check below compares against earlier calls and
  // not against a marker written during this one.
  val hadHardwareBefore = identityMarker.exists()
  // An existing entry is reused as it is, so changes to the spec below only affect keys generated
  // for aliases that are still missing.
  if (!ks.containsAlias(alias)) {
    val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
    // The attestation settings are applied only on API 28 and later; older devices get the plain
    // curve and digest spec.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      KeyGenCompat.configureKeyGenForAttestation(spec)
    }
    val gen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
    try {
      // The returned pair is dropped because generation stores it under the alias and the key is
      // read back from the keystore below in every case.
      gen.initialize(spec.build()); gen.generateKeyPair()
    } catch (e: StrongBoxUnavailableException) {
      // Retry without StrongBox when no secure element is available
      val fallbackSpec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build()
      // The retry spec carries only curve and digest, so nothing KeyGenCompat set on the first
      // builder applies to this key.
      gen.initialize(fallbackSpec)
      gen.generateKeyPair()
    }
  }
  // The key is read back for both new and existing aliases, so the protection report always
  // describes the stored key.
  val privateKey = ks.getKey(alias, null) as PrivateKey
  val factory = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
  val info = factory.getKeySpec(privateKey, KeyInfo::class.java)
  // Keystore-held keys do not expose their encoded key material
  val keyMaterialHidden = privateKey.encoded == null
  val hardwareLevel: String
  val backing: HardwareBacking
  // securityLevel is available from API 31 and separates StrongBox from the TEE; below that only
  // the deprecated boolean exists, so the StrongBox flag is null instead of false.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    val level = info.securityLevel
    val isHw = info.isInsideSecureHardware
    val sbBacked = level == KeyProperties.SECURITY_LEVEL_STRONGBOX
    hardwareLevel = when (level) {
      KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
      KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "trusted_environment"
      KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
      else -> "unknown($level)"
    }
    backing = HardwareBacking(isHw, sbBacked, hardwareLevel, keyMaterialHidden)
  } else {
    @Suppress("deprecation")
    val isHw = info.isInsideSecureHardware
    hardwareLevel = if (isHw) "trusted_environment_or_strongbox (pre-API-31, unqueryable)" else "software"
    backing = HardwareBacking(isHw, null, hardwareLevel, keyMaterialHidden)
  }

  // Hard-fail: hardware-backed key was previously present but is now software-only
  if (!backing.insideSecureHardware && hadHardwareBefore) {
    // Throwing here happens before the log or marker is touched, so a rejected call leaves both
    // files unchanged.
    throw IdentityDowngradeException(
        "app_identity_key was previously hardware-backed (marker present at ${identityMarker.path}) " +
        "but the current key reports insideSecureHardware=false; " +
        "refusing to silently fall back to software"
    )
  }

  // When hardware backing is not available, append a warning to the security log
  if (!backing.insideSecureHardware) {
    // The literal 'Z' in the pattern is correct only because the formatter's zone is forced to
    // UTC.
    val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    val warning = "$ts P-256 hardware unavailable; using OS-keystore-encrypted software identity\n"
    // appendText creates the log if it is absent and adds one line on every software-only load.
    File(context.filesDir, "identity-security.log").appendText(warning)
  } else if (!hadHardwareBefore) {
    // First hardware-backed key creation: persist marker
    identityMarker.writeText("vault_identity")
  }
  // Later calls only check whether the marker exists; its text content is never read here.
  return KeyResult(6, backing, alias)
}

// Delete every identity key alias (base `vault_identity`
// plus any per-account `vault_identity_<16-hex-suffix>` aliases) from the
// AndroidKeyStore. Returns the number of aliases removed.
fun deleteIdentityAliases(): Int {
  val ks = KeyStore.getInstance("AndroidKeyStore")
  ks.load(null)
  // The aliases are copied to a list first, so no entry is deleted while the keystore enumeration
  // is still being walked.
  val aliases = ks.aliases().toList()
  // The prefix match removes any alias beginning with vault_identity_, not only the 16-hex aliases
  // that loadOrCreateIdentity builds.
  val identityAliases = aliases.filter { alias ->
    alias == "vault_identity" || alias.startsWith("vault_identity_")
  }.toList()
  identityAliases.forEach { alias -> ks.deleteEntry(alias) }
  // This is the number of deleted aliases and is zero when none exist; the marker file is not
  // removed, so a later software-only key still triggers the downgrade check.
  return identityAliases.size
}
}
