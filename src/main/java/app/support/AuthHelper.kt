/*
 * Bundles many unrelated helpers into one class, where the kind fixed by each constructor decides
 * what the untyped primary and secondary slots hold. Every method casts those slots to the types
 * its own role expects, so a method used on an instance built for another role fails at its casts
 * or reads the wrong data. Companion functions build and cache a per-name encrypted-storage keyset
 * manager, decode system-chrome settings from JSON, pick an HPKE helper for each NIST curve and
 * read token timestamps. Instance methods cover camera stream-spec selection, use-case attach
 * bookkeeping, HPKE decapsulation, peer-section parsing, backend-factory lookup, work-dependency
 * queries and several task and channel callbacks. Some roles need a call order, such as
 * setKeySizeBytes before buildParameters.
 */
@file:Suppress("UNCHECKED_CAST")

package app.support

import C.C0_2
import C.H0_2
import C.j0_2
import C.q0_2
import H1.b_2
import H1.e_2
import H1.i_2
import H1.l_2
import H1.t_2
import I.B0_2
import I.D_2
import I.F0_2
import I.I0_2
import I.L0_2
import I.M0_2
import I.P0_2
import I.S0_2
import I.V0_2
import I.x_2
import I.z_2
import I2.A_2
import I2.I7
import I2.M4
import I2.O_2
import I2.P5
import I2.W6
import I2.l6
import I2.t5
import android.animation.Animator
import android.animation.AnimatorSet
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.util.Pair
import android.util.Range
import android.util.Size
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.Surface
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.D0_2
import com.google.android.gms.internal.firebase_auth_api.E0_2
import com.google.android.gms.internal.firebase_auth_api.E4_2
import com.google.android.gms.internal.firebase_auth_api.F8
import com.google.android.gms.internal.firebase_auth_api.G8
import com.google.android.gms.internal.firebase_auth_api.H8
import com.google.android.gms.internal.firebase_auth_api.I2_2
import com.google.android.gms.internal.firebase_auth_api.K0_2
import com.google.android.gms.internal.firebase_auth_api.K_2
import com.google.android.gms.internal.firebase_auth_api.S_2
import com.google.android.gms.internal.firebase_auth_api.U4_2
import com.google.android.gms.internal.firebase_auth_api.V4_2
import com.google.android.gms.internal.firebase_auth_api.W4_2
import com.google.android.gms.internal.firebase_auth_api.X4_2
import com.google.android.gms.internal.firebase_auth_api.Y4_2
import com.google.android.gms.internal.firebase_auth_api.d2_2
import com.google.android.gms.internal.firebase_auth_api.d4_2
import com.google.android.gms.internal.firebase_auth_api.d5_2
import com.google.android.gms.internal.firebase_auth_api.f2_2
import com.google.android.gms.internal.firebase_auth_api.h2_2
import com.google.android.gms.internal.firebase_auth_api.h4
import com.google.android.gms.internal.firebase_auth_api.m4_2
import com.google.android.gms.internal.firebase_auth_api.q2_2
import com.google.android.gms.internal.firebase_auth_api.r2_2
import com.google.android.gms.internal.firebase_auth_api.w5
import com.google.android.gms.internal.firebase_auth_api.x5
import com.google.android.gms.internal.firebase_auth_api.y5
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.Optional
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import n.x1
import n0.G_2
import n0.J_2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import t3.w_2
import v.F_2
import v.I_2
import v.e0_2
import v.i0_2

/**
 * Multi-purpose helper: [kind] selects the role an instance plays and what
 * [primary] and [secondary] hold for that role.
 */
class AuthHelper : com.google.android.gms.common.api.internal.k_2<Any?, Any?>, L.c_2<Any?>, Continuation<Any?, Any?>,
  OnCompleteListener<Any?>, V1.b_2<Any?>, w5, S_2, d4_2, X4_2, j4.d_2 {

  /**
   * Set once by a constructor and never changed; each constructor hard-codes its own value (the
   * camera-id constructor uses 4, getInstance creates kind 15), and the shared callbacks H,
   * onSuccess and u branch on it.
   */
  @JvmField
  val kind: Int

  /**
   * Its meaning depends on kind: the cached name for kind 15, the curve for kind 22, a Context for
   * backend lookup, a camera id for the attach-state map, or the peer list for parsePeer.
   */
  @JvmField
  var primary: Any? = null

  /**
   * Second role-dependent slot, for example the HKDF helper for kind 22, the lazily filled backend
   * map, or the LinkedHashMap of use-case entries keyed by name.
   */
  @JvmField
  var secondary: Any? = null

  companion object {
    /**
     * Holds at most one cached kind-15 helper; getInstance replaces it whenever a different name
     * is requested, so alternating between two names rebuilds the keyset manager each time.
     */
    @JvmField
    var instance: AuthHelper? = null

    /**
     * The getter builds a new kind-5 helper on every read, so two reads never return the same
     * object.
     */
    @get:JvmStatic
    val default: AuthHelper
      get() = AuthHelper(e0_2())

    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun build(context: Context?, name: String?): m4_2 {
      // The preference file name and the master key URI are both derived from the name, so each
      // name gets its own keyset; getInstance clears a file named the same way when setup fails.
      val builder = P3.l_2(1)
      val prefFileName = j0_2.B("com.google.firebase.auth.api.crypto.", name)
      // A null context fails here with IllegalArgumentException, before any builder field is set.
      if (context == null) {
        throw IllegalArgumentException("need an Android context")
      }
      builder.a = context
      // Preference key of the stored keyset; getInstance removes this same key to recover, so the
      // two strings must stay equal.
      builder.b = "StorageCryptoKeyset"
      builder.c = prefFileName
      builder.g = r2_2.b
      val masterKeyUri = j0_2.B("android-keystore://firebear_main_key_id_for_storage_crypto.", name)
      if (!masterKeyUri.startsWith("android-keystore://")) {
        throw IllegalArgumentException("key URI must start with android-keystore://")
      }
      builder.d = masterKeyUri
      // The builder fields must all be set before builder.a() builds the manager; its IOException
      // and GeneralSecurityException reach the caller unchanged.
      return builder.a()
    }

    @JvmStatic
    @Throws(NoSuchFieldException::class, JSONException::class)
    fun decodeOverlays(helper: AuthHelper, array: JSONArray): ArrayList<i4.h_2> {
      // Each string is looked up through i4.h_2.a: ordinal 0 becomes TOP_OVERLAYS, ordinal 1
      // becomes BOTTOM_OVERLAYS, and any other ordinal is dropped without error. Duplicates are
      // kept, and an empty array gives an empty list.
      val list = ArrayList<i4.h_2>()
      for (index in 0 until array.length()) {
        val ordinal = i4.h_2.a(array.getString(index)).ordinal
        if (ordinal != 0) {
          if (ordinal == 1) {
            list.add(i4.h_2.BOTTOM_OVERLAYS)
          }
        } else {
          list.add(i4.h_2.TOP_OVERLAYS)
        }
      }
      return list
    }

    @JvmStatic
    @Throws(NoSuchFieldException::class)
    fun decodeUiMode(helper: AuthHelper, name: String): i4.g {
      // Maps by ordinal: 0 gives LEAN_BACK, 1 gives IMMERSIVE, 2 gives IMMERSIVE_STICKY, and any
      // other ordinal gives EDGE_TO_EDGE.
      val ordinal = i4.g.a(name).ordinal
      return if (ordinal != 0) {
        if (ordinal != 1) {
          if (ordinal != 2) {
            if (ordinal != 3) i4.g.EDGE_TO_EDGE else i4.g.EDGE_TO_EDGE
          } else {
            i4.g.IMMERSIVE_STICKY
          }
        } else {
          i4.g.IMMERSIVE
        }
      } else {
        i4.g.LEAN_BACK
      }
    }

    @JvmStatic
    @Throws(NoSuchFieldException::class, JSONException::class)
    fun decodeSystemChromeStyle(helper: AuthHelper, json: JSONObject): x1 {
      // Every key is optional; isNull is true both for a missing key and for an explicit JSON
      // null, so either case leaves that field null in the result. The status-bar contrast key
      // carries a "system" prefix that the status-bar color and brightness keys lack.
      val statusBarColor = if (!json.isNull("statusBarColor")) json.getInt("statusBarColor") else null
      val statusBarIconBrightness = if (!json.isNull("statusBarIconBrightness"))
        i4.b_2.a(json.getString("statusBarIconBrightness")) else null
      val statusBarContrastEnforced = if (!json.isNull("systemStatusBarContrastEnforced"))
        json.getBoolean("systemStatusBarContrastEnforced") else null
      val navigationBarColor = if (!json.isNull("systemNavigationBarColor"))
        json.getInt("systemNavigationBarColor") else null
      val navigationBarIconBrightness = if (!json.isNull("systemNavigationBarIconBrightness"))
        i4.b_2.a(json.getString("systemNavigationBarIconBrightness")) else null
      val navigationBarDividerColor = if (!json.isNull("systemNavigationBarDividerColor"))
        json.getInt("systemNavigationBarDividerColor") else null
      val navigationBarContrastEnforced = if (!json.isNull("systemNavigationBarContrastEnforced"))
        json.getBoolean("systemNavigationBarContrastEnforced") else null
      // x1 takes its fields by position, so this argument order must match its constructor.
      return x1(statusBarColor, statusBarIconBrightness, statusBarContrastEnforced, navigationBarColor,
        navigationBarIconBrightness, navigationBarDividerColor, navigationBarContrastEnforced)
    }

    /** Deletes the whole span touching the cursor when a delete key is pressed without modifiers. */
    @JvmStatic
    fun deleteSpanAtCursor(editable: Editable, event: KeyEvent, forwardDelete: Boolean): Boolean {
      if (!KeyEvent.metaStateHasNoModifiers(event.metaState)) {
        return false
      }
      val selectionStart = Selection.getSelectionStart(editable)
      val selectionEnd = Selection.getSelectionEnd(editable)
      // Only a collapsed cursor counts; a selection range or a missing selection (-1) returns
      // false and leaves the key to normal editing.
      if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
        val spans = editable.getSpans(selectionStart, selectionEnd, K0.u_2::class.java)
        if (spans != null && spans.size > 0) {
          for (span in spans) {
            val spanStart = editable.getSpanStart(span)
            val spanEnd = editable.getSpanEnd(span)
            // Example with a span over 5..10: backspace with the cursor at 10 matches spanEnd,
            // forward delete at 5 matches spanStart, and either key at 7 is inside the span. In
            // each case all of 5..10 is removed. Backspace at 5 does not match this span.
            if (forwardDelete && spanStart == selectionStart || !forwardDelete && spanEnd == selectionStart
              || selectionStart > spanStart && selectionStart < spanEnd) {
              editable.delete(spanStart, spanEnd)
              // Only the first matching span is removed, even if several touch the cursor.
              return true
            }
          }
        }
      }
      return false
    }

    @JvmStatic
    fun getInstance(context: Context, name: String?): AuthHelper {
      val current = instance
      // The cached helper is reused only when its stored name equals the requested one;
      // Objects.equals makes two null names match.
      if (current == null || !Objects.equals(current.primary as String?, name)) {
        var keysetManager: m4_2?
        try {
          q2_2.a()
          keysetManager = build(context, name)
        } catch (e: GeneralSecurityException) {
          // After a security failure the setup is retried exactly once. An IOException on the
          // first attempt is not retried and goes straight to a null manager.
          Log.e("FirebearStorageCryptoHelper", "Exception encountered during crypto setup:\n" + e.message)
          // On a security failure the stored keyset is cleared and setup is retried once.
          context.getSharedPreferences("com.google.firebase.auth.api.crypto." + name, 0).edit()
            .remove("StorageCryptoKeyset").apply()
          try {
            keysetManager = build(context, name)
          } catch (e2: GeneralSecurityException) {
            Log.e("FirebearStorageCryptoHelper", "Exception encountered during second attempt to crypto setup:\n" + e2.message)
            keysetManager = null
          } catch (e2: IOException) {
            Log.e("FirebearStorageCryptoHelper", "Exception encountered during second attempt to crypto setup:\n" + e2.message)
            keysetManager = null
          }
        } catch (e: IOException) {
          Log.e("FirebearStorageCryptoHelper", "Exception encountered during crypto setup:\n" + e.message)
          keysetManager = null
        }
        // A kind-15 helper is cached even when both attempts failed, with a null keyset manager,
        // so later calls with the same name return it without retrying setup.
        instance = AuthHelper(15, name, keysetManager)
      }
      return instance!!
    }

    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun forCurve(curve: G8): AuthHelper {
      // Each curve is paired with the HMAC whose digest size fits it: P-256 with SHA-256, P-384
      // with SHA-384 and P-521 with SHA-512. The four-argument constructor puts the HKDF helper in
      // secondary and the curve in primary, which is where g and zza read them.
      return when (curve) {
        G8.NIST_P256 -> AuthHelper(d2_2("HmacSha256", 25, false), G8.NIST_P256, 22, false)
        G8.NIST_P384 -> AuthHelper(d2_2("HmacSha384", 25, false), G8.NIST_P384, 22, false)
        G8.NIST_P521 -> AuthHelper(d2_2("HmacSha512", 25, false), G8.NIST_P521, 22, false)
        else -> throw GeneralSecurityException("invalid curve type: ".plus(curve.toString()))
      }
    }

    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun parseJwtToken(json: String?): AuthHelper {
      try {
        // Only the iat and exp claims are kept, as longs in primary and secondary; optLong gives 0
        // for a missing or non-numeric claim.
        val token = AuthHelper(20)
        val jsonObject = JSONObject(json)
        jsonObject.optString("iss")
        jsonObject.optString("aud")
        jsonObject.optString("sub")
        token.primary = jsonObject.optLong("iat")
        token.secondary = jsonObject.optLong("exp")
        jsonObject.optBoolean("is_anonymous")
        return token
      } catch (e: JSONException) {
        if (Log.isLoggable("JwtToken", 3)) {
          Log.d("JwtToken", "Failed to read JwtToken from JSONObject. ".plus(e.toString()))
        }
        // Malformed JSON is logged (only when the tag allows debug logging) and then rethrown as
        // UnsupportedEncodingException carrying the same text.
        throw UnsupportedEncodingException("Failed to read JwtToken from JSONObject. ".plus(e.toString()))
      }
    }
  }

  @Throws(GeneralSecurityException::class)
  fun buildParameters(): I2_2 {
    // Both parts must be set first: the key size through setKeySizeBytes into primary, and the
    // variant into secondary; either one missing throws.
    val keySize = primary as Int?
    if (keySize == null) {
      throw GeneralSecurityException("Key size is not set")
    }
    if ((secondary as d2_2?) == null) {
      throw GeneralSecurityException("Variant is not set")
    }
    return I2_2(keySize, secondary as d2_2)
  }

  @Throws(InvalidAlgorithmParameterException::class)
  fun setKeySizeBytes(size: Int) {
    // Only 16 or 32 is accepted; for example 24 throws with the size in the message and leaves
    // primary unchanged.
    if (size != 16 && size != 32) {
      throw InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", Integer.valueOf(size)))
    }
    primary = size
  }

  override fun H(o: Any?, o1: Any?) {
    // The second argument is always the completion source that the binder callback completes once
    // the remote call answers.
    val source = o1 as TaskCompletionSource<Any?>
    when (kind) {
      1 -> {
        val client: com.google.android.gms.common.internal.a_2 = o as B2.q_2
        // Kind 1 sends a RevokeAccessRequest; every other kind sends the request type j through a
        // different client and callback class, but along the same parcel path.
        val callback = B2.d_2(primary as B2.b_2, source, 1)
        val service: B2.a_2 = client.i() as B2.r_2
        val request = secondary as RevokeAccessRequest
        val features: com.google.android.gms.common.api.f_2 = B2.f_2.a()
        val parcel = service.m()
        B2.n_2.a
        // The parcel is written in a fixed order (callback binder, then request, then the feature
        // set) and sent as transaction 3, so the receiving side must read the fields in that same
        // order.
        parcel.writeStrongBinder(callback)
        B2.n_2.b(parcel, request)
        B2.n_2.b(parcel, features)
        service.n(parcel, 3)
      }
      else -> {
        val client: com.google.android.gms.common.internal.a_2 = o as B2.e_2
        val callback = B2.c_2(primary as B2.b_2, source, 1)
        val service: B2.a_2 = client.i() as B2.s_2
        val request = secondary as com.google.android.gms.auth.api.identity.j
        val features: com.google.android.gms.common.api.f_2 = B2.f_2.a()
        val parcel = service.m()
        B2.n_2.a
        parcel.writeStrongBinder(callback)
        B2.n_2.b(parcel, request)
        B2.n_2.b(parcel, features)
        service.n(parcel, 3)
      }
    }
  }

  @Throws(GeneralSecurityException::class)
  override fun a(data: ByteArray, outputLength: Int): ByteArray {
    // The input length picks the helper: 64 bytes or fewer go to primary, longer input goes to
    // secondary. For example, 64 bytes use primary and 65 bytes use secondary.
    if (data.size <= 64) {
      return (primary as x5).a(data, outputLength)
    }
    return (secondary as y5).a(data, outputLength)
  }

  @Throws(GeneralSecurityException::class)
  override fun b(keyHolder: h2_2): Any? {
    val key: f2_2 = keyHolder.a()
    val primitiveClass = (secondary as Y4_2).zza()
    // The registry key is the pair of the key's runtime class and the requested primitive class,
    // so a key subclass without its own registration is not found.
    val constructorIndex = W4_2(key.javaClass, primitiveClass)
    val registry = primary as V4_2
    if (!registry.a.containsKey(constructorIndex)) {
      throw GeneralSecurityException(j0_2.C("No PrimitiveConstructor for ", constructorIndex.toString(),
        " available, see https://developers.google.com/tink/faq/registration_errors"))
    }
    return (registry.a.get(constructorIndex) as U4_2).c.a_3(key)
  }

  fun computeStreamSpecs(
    cameraMode: Int,
    cameraInfoInternal: I.d_2,
    newUseCases: ArrayList<H0_2>,
    attachedUseCases: ArrayList<H0_2>,
    cameraConfig: z_2,
    targetFrameRate: Range<Int>,
    isStrictMode: Boolean
  ): M.j {
    // The first loop rebuilds a surface descriptor for every use case already attached, from its
    // current stream spec, so the combination check accounts for streams that are already running.
    // Each attached use case must have a spec and a resolution, otherwise IllegalArgumentException
    // is thrown.
    val attachedSurfaces = ArrayList<I.f_2>()
    val cameraInfo: D_2 = cameraInfoInternal.a
    val cameraId: String = cameraInfo.d()
    val existingStreamSpecs = LinkedHashMap<H0_2, I.m_2>()
    val surfaceToUseCase = LinkedHashMap<I.f_2, H0_2>()
    for (useCase in attachedUseCases) {
      val streamSpec: I.m_2 = useCase.h
        ?: throw IllegalArgumentException("Attached stream spec cannot be null for already attached use cases.")
      // Checked inside the loop, so with no attached use cases a missing combination table only
      // surfaces later, and only if there are new use cases.
      val surfaceCombinations = (secondary as F_2?) ?: throw IllegalStateException("Required value was null.")
      val imageFormat = useCase.g_2.t()
      val resolution: Size = useCase.h?.a
        ?: throw IllegalArgumentException("Attached surface resolution cannot be null for already attached use cases.")
      val dynamicRange: F0_2 = useCase.g_2.j()
      val combination = surfaceCombinations.b.get(cameraId) as i0_2?
      l6.a("No such camera id in supported combination list: ".plus(cameraId), combination != null)
      val sizeDefinition: I.n_2 = combination!!.l(imageFormat)
      val configSource = I0_2.CAPTURE_SESSION_TABLES
      L0_2.e
      val surfaceConfig: L0_2 = O_2.b(imageFormat, resolution, sizeDefinition, cameraMode, configSource, dynamicRange)
      val attachedFormat = useCase.g_2.t()
      val attachedSize: Size = useCase.h?.a!!
      val captureTypes = U.d_2.H(useCase)
      val sessionType = useCase.g_2.e(S0_2.E, 0) as Int
      val frameRate = (useCase.g_2.e(S0_2.F, I.m_2.h) as Range<Int>?)
        ?: throw IllegalArgumentException("Required value was null.")
      val isStabilized = useCase.g_2.e(S0_2.G, false) as Boolean
      val attachedSurface = I.f_2(surfaceConfig, attachedFormat, attachedSize, streamSpec.c, captureTypes,
        streamSpec.f, sessionType, frameRate, isStabilized)
      attachedSurfaces.add(attachedSurface)
      surfaceToUseCase.put(attachedSurface, useCase)
      // Existing specs are collected first, so an attached use case that the selection below does
      // not touch keeps its old spec in the result.
      existingStreamSpecs.put(useCase, streamSpec)
    }
    val pair = Pair(existingStreamSpecs, surfaceToUseCase)
    val attachedSurfaceMap: Map<I.f_2, H0_2> = pair.second
    val configMap = M.g.v(newUseCases, cameraConfig.e(x_2.h, V0_2.a) as V0_2, primary as I_2, targetFrameRate)
    val currentCameraId: String = cameraInfo.d()
    val streamSpecs = LinkedHashMap<Any?, Any?>()
    val maxFrameRate: Int
    // With no new use cases no selection runs; the result then holds only the existing specs and
    // Int.MAX_VALUE as the frame-rate bound.
    if (!newUseCases.isEmpty()) {
      val configToUseCase = LinkedHashMap<S0_2, H0_2>()
      val configToSizes = LinkedHashMap<S0_2, Any?>()
      var sensorRect: Rect? = null
      try {
        sensorRect = cameraInfo.l()
      } catch (e: NullPointerException) {
        // The sensor rect is optional; without it no sensor size is passed on.
      }
      val sensorSize: Size? = if (sensorRect != null) J.g.e(sensorRect) else null
      val resolutionSelector = t_2(cameraInfoInternal, sensorSize)
      var isPreviewStabilizationOn = false
      for (useCase in newUseCases) {
        val sizes = configMap.get(useCase) ?: throw IllegalArgumentException("Required value was null.")
        val configs = sizes as M.f_2
        val mergedConfig: S0_2 = useCase.n(cameraInfoInternal, configs.a, configs.b)
        configToUseCase.put(mergedConfig, useCase)
        configToSizes.put(mergedConfig, resolutionSelector.y(mergedConfig))
        // The flag is overwritten for each q0_2 or U.d_2 use case, so the last such use case in
        // the list decides it: it is true only if that one's merged config reports w() == 2.
        if (useCase is q0_2 || useCase is U.d_2) {
          isPreviewStabilizationOn = mergedConfig.w() == 2
        }
      }
      val surfaceCombinations = (secondary as F_2?) ?: throw IllegalStateException("Required value was null.")
      val attachedSurfaceList = ArrayList(attachedSurfaceMap.keys)
      val iterator = newUseCases.iterator()
      var hasVideoCapture = false
      // Stops at the first new use case for which M.g.z is true; if none matches, the flag stays
      // false.
      while (true) {
        if (!iterator.hasNext()) {
          hasVideoCapture = false
          break
        }
        if (M.g.z(iterator.next())) {
          hasVideoCapture = true
          break
        }
      }
      l6.a("No new use cases to be bound.", !configToSizes.isEmpty())
      val combination = surfaceCombinations.b.get(currentCameraId) as i0_2?
      l6.a("No such camera id in supported combination list: ".plus(currentCameraId), combination != null)
      // The combination lookup returns specs for the new configs in result.a, possibly changed
      // specs for attached surfaces in result.b, and a frame-rate bound in result.c.
      val result: M0_2 = combination!!.j(cameraMode, attachedSurfaceList, configToSizes, isPreviewStabilizationOn,
        hasVideoCapture, isStrictMode)
      for (entry in configToUseCase.entries) {
        val value = entry.value
        val key = entry.key
        // Every merged config must have a spec in the result; configToUseCase maps each one back
        // to its use case.
        val spec = result.a.get(key) ?: throw IllegalArgumentException("Required value was null.")
        streamSpecs.put(value, spec)
      }
      for (entry in result.b.entries) {
        // Only surfaces built in the first loop are mapped back to use cases; other keys in
        // result.b are ignored.
        if (attachedSurfaceMap.containsKey(entry.key)) {
          val useCase = attachedSurfaceMap.get(entry.key) ?: throw IllegalArgumentException("Required value was null.")
          streamSpecs.put(useCase, entry.value)
        }
      }
      maxFrameRate = result.c
    } else {
      maxFrameRate = Int.MAX_VALUE
    }
    val existing: Map<H0_2, I.m_2> = pair.first
    val merged = LinkedHashMap<Any?, Any?>(existing)
    // New and updated specs overwrite the existing ones for the same use case, so a re-selected
    // attached use case ends up with its new spec.
    merged.putAll(streamSpecs)
    return M.j(maxFrameRate, merged)
  }

  @Throws(GeneralSecurityException::class)
  override fun g(encapsulatedKey: ByteArray, recipientKey: l_2): ByteArray {
    val labeledParts = arrayOfNulls<ByteArray>(4)
    // Rebuilds the recipient's EC private key from its raw bytes on the curve in primary, and the
    // sender's point from encapsulatedKey in uncompressed encoding, then runs ECDH between them.
    val privateKeyBytes = (recipientKey.b as com.google.android.gms.internal.firebase_auth_api.e_2).b()
    val curve = primary as G8
    val privateParams: ECParameterSpec = E4_2.B(curve)
    val privateValue: BigInteger = E4_2.y(privateKeyBytes)
    val privateKeySpec = ECPrivateKeySpec(privateValue, privateParams)
    val factories = H8.f
    val privateKey = (factories.a.a("EC") as KeyFactory).generatePrivate(privateKeySpec) as ECPrivateKey
    val pointFormat = F8.UNCOMPRESSED
    val publicParams: ECParameterSpec = E4_2.B(curve)
    val point: ECPoint = E4_2.C(publicParams.curve, pointFormat, encapsulatedKey)
    val publicKeySpec = ECPublicKeySpec(point, publicParams)
    val sharedSecret = E4_2.Q(privateKey, (factories.a.a("EC") as KeyFactory).generatePublic(publicKeySpec) as ECPublicKey)
    // The KEM context is built from the encapsulated key followed by the recipient's public key
    // bytes, and it enters the expand step below.
    val kemContext = f2_2.W(encapsulatedKey, (recipientKey.c as com.google.android.gms.internal.firebase_auth_api.e_2).b())
    val suiteParts = arrayOfNulls<ByteArray>(2)
    val kemId = zza()
    suiteParts[0] = h4.m
    suiteParts[1] = kemId
    // The suite id is h4.m followed by the curve's KEM id from zza, so a curve that zza rejects
    // fails here.
    val suiteId = f2_2.W(*suiteParts)
    val hkdf = secondary as d2_2
    // The length comes from the HMAC algorithm named by the HKDF helper: 32 bytes for HmacSha256,
    // 48 for HmacSha384, 64 for HmacSha512.
    val macLength = Mac.getInstance(hkdf.b).macLength
    val charset: Charset = d5_2.a
    val prkLabel = "eae_prk".toByteArray(charset)
    // The labeled extract input must keep this order: version label, suite id, the "eae_prk"
    // label, then the shared secret.
    labeledParts[0] = h4.o
    val versionLabel = labeledParts[0]
    labeledParts[1] = suiteId
    labeledParts[2] = prkLabel
    labeledParts[3] = sharedSecret
    // Extracts with no salt from the labeled input, then expands with info made from h4.b(2,
    // macLength), the version label, suite id, the "shared_secret" label and the KEM context,
    // requesting macLength bytes.
    return hkdf.a(macLength, hkdf.b(f2_2.W(*labeledParts), null),
      f2_2.W(h4.b(2, macLength), versionLabel, suiteId, "shared_secret".toByteArray(charset), kemContext))
  }

  override fun get(): Any? {
    // Each call builds a new a2.h_2 from two new T1.m_2 objects, the shared default, the current
    // value of primary and secondary; nothing is cached between calls.
    val firstDependency = T1.m_2(26)
    val secondDependency = T1.m_2(25)
    val sharedDefault = a2.a_2.f
    val provided = (primary as h2.i_2).get()
    return a2.h_2(firstDependency, secondDependency, sharedDefault, provided as a2.j, secondary as x4.a_2)
  }

  override fun i(message: ByteBuffer?, reply: a4.f_2) {
    val channel = secondary as i_2
    try {
      (primary as j4.b_2).c((channel.c as j4.m_2).b(message), i4.u_2(this, reply, 2, false))
    } catch (e: RuntimeException) {
      // A RuntimeException thrown synchronously by decoding or the handler is logged under a tag
      // with the channel name, and the sender still gets a null reply.
      Log.e("BasicMessageChannel#" + (channel.b as String?), "Failed to handle message", e)
      reply.a(null)
    }
  }

  /** Backend names map to factory class names read from the TransportBackendDiscovery service metadata. */
  fun getBackendFactory(name: String?): CctBackendFactory? {
    // A null secondary means the map has not been loaded yet; the first call reads the metadata
    // once and caches the result, so later calls do no package lookups. An empty map is cached
    // too.
    if ((secondary as Map<*, *>?) == null) {
      val context = primary as Context
      var metadata: BaseBundle?
      try {
        val packageManager: PackageManager? = context.packageManager
        if (packageManager == null) {
          Log.w("BackendRegistry", "Context has no PackageManager.")
          metadata = null
        } else {
          val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(ComponentName(context,
            TransportBackendDiscovery::class.java), 128)
          if (serviceInfo != null) {
            metadata = serviceInfo.metaData
          } else {
            Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
            metadata = null
          }
        }
      } catch (e: PackageManager.NameNotFoundException) {
        Log.w("BackendRegistry", "Application info not found.")
        metadata = null
      }
      val backends: Map<String, String>
      if (metadata == null) {
        Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
        backends = Collections.emptyMap()
      } else {
        val found = HashMap<String, String>()
        for (key in metadata.keySet()) {
          val value = metadata.get(key)
          // Each "backend:" key names a factory class after its 8-character prefix, and its value
          // lists backend names. For example, key "backend:x.Factory" with value "a, b" maps both
          // "a" and "b" to "x.Factory". Blank names are skipped, and a name listed under two keys
          // keeps whichever key is read last.
          if (value is String && key.startsWith("backend:")) {
            val names = value.split(",")
            for (part in names) {
              val trimmed = part.trim { it <= ' ' }
              if (!trimmed.isEmpty()) {
                found.put(trimmed, key.substring(8))
              }
            }
          }
        }
        backends = found
      }
      secondary = backends
    }
    val className = (secondary as Map<String?, String?>).get(name)
    if (className == null) {
      return null
    }
    try {
      // The class needs an accessible no-argument constructor; the failures caught below are
      // logged and give null. A class that is not a CctBackendFactory fails asSubclass with
      // ClassCastException, which is not caught here.
      return Class.forName(className).asSubclass(CctBackendFactory::class.java)
        .getDeclaredConstructor().newInstance()
    } catch (e: ClassNotFoundException) {
      Log.w("BackendRegistry", "Class $className is not found.", e)
    } catch (e: IllegalAccessException) {
      Log.w("BackendRegistry", "Could not instantiate $className.", e)
    } catch (e: InstantiationException) {
      Log.w("BackendRegistry", "Could not instantiate $className.", e)
    } catch (e: NoSuchMethodException) {
      Log.w("BackendRegistry", "Could not instantiate $className", e)
    } catch (e: InvocationTargetException) {
      Log.w("BackendRegistry", "Could not instantiate $className", e)
    }
    return null
  }

  fun getActiveAndAttachedBuilder(): B0_2 {
    val builder = B0_2()
    val names = ArrayList<String>()
    for (entry in (secondary as LinkedHashMap<String, P0_2>).entries) {
      val info = entry.value
      // Keeps only entries whose flags f and e are both true, in the map's insertion order, and
      // adds each session config to the builder.
      if (info.f && info.e) {
        val key = entry.key
        builder.a(info.a)
        names.add(key)
      }
    }
    // Logs the names kept and the camera id from primary; the builder is returned even when
    // nothing matched.
    A_2.a("UseCaseAttachState", "Active and attached use case: " + names + " for camera: " + (primary as String?))
    return builder
  }

  fun getAttachedBuilder(): B0_2 {
    val builder = B0_2()
    val names = ArrayList<String>()
    for (entry in (secondary as LinkedHashMap<String, P0_2>).entries) {
      val info = entry.value
      // Unlike getActiveAndAttachedBuilder, this needs only flag e, the same flag that
      // isUseCaseAttached reports.
      if (info.e) {
        builder.a(info.a)
        names.add(entry.key)
      }
    }
    A_2.a("UseCaseAttachState", "All use case: " + names + " for camera: " + (primary as String?))
    return builder
  }

  override fun m(response: K_2) {
    val enrollmentResponse = response as D0_2
    val request = primary as E0_2
    // Requests of type I0_2 pass the response's a() to zzb; requests of type K0_2 pass the whole
    // response to f; any other request type throws.
    val isPhoneRequest = request is com.google.android.gms.internal.firebase_auth_api.I0_2
    val callback = secondary as com.google.android.gms.internal.firebase_auth_api.C_2
    if (isPhoneRequest) {
      callback.zzb(enrollmentResponse.a())
      return
    }
    if (request !is K0_2) {
      throw IllegalArgumentException(j0_2.C("startMfaEnrollmentRequest must be an instance of either StartPhoneMfaEnrollmentRequest or StartTotpMfaEnrollmentRequest but was ",
        request.javaClass.name, "."))
    }
    callback.f(enrollmentResponse)
  }

  fun getAttachedSessionConfigs(): Collection<I.C0_2> {
    // The list is copied and wrapped as read-only, so later changes to the map do not show up in
    // the returned collection.
    val configs = ArrayList<I.C0_2>()
    for (entry in (secondary as LinkedHashMap<String, P0_2>).entries) {
      if (entry.value.e) {
        configs.add(entry.value.a)
      }
    }
    return Collections.unmodifiableCollection(configs)
  }

  fun getAttachedUseCaseConfigs(): Collection<S0_2> {
    // Same selection as getAttachedSessionConfigs, but returns each entry's use-case config b
    // instead of its session config a.
    val configs = ArrayList<S0_2>()
    for (entry in (secondary as LinkedHashMap<String, P0_2>).entries) {
      if (entry.value.e) {
        configs.add(entry.value.b)
      }
    }
    return Collections.unmodifiableCollection(configs)
  }

  override fun onComplete(task: Task<Any?>) {
    GenericIdpActivity.y0
    val intent = Intent("android.intent.action.VIEW")
    val activity = primary as GenericIdpActivity
    // If nothing can handle a VIEW intent, the activity's w() is called and no link is opened.
    val info: ResolveInfo? = activity.packageManager.resolveActivity(intent, 0)
    val applicationId = secondary as String?
    if (info != null) {
      val services: List<ResolveInfo>? = activity.packageManager
        .queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0)
      // Any installed custom-tabs service makes the link open in a custom tab; otherwise a plain
      // VIEW intent with the application id extra is used.
      if (services != null && !services.isEmpty()) {
        val customTabsIntent: m.n_2 = C.c_2(6).a()
        Log.i("GenericIdpActivity", "Opening IDP Sign In link in a custom chrome tab.")
        // Reads the task result as the link URI, so this path expects the task to have succeeded;
        // on a failed task, reading result throws.
        val uri = task.result as Uri?
        val launchIntent = customTabsIntent.a as Intent
        launchIntent.data = uri
        activity.startActivity(launchIntent, null)
      } else {
        val browserIntent = Intent("android.intent.action.VIEW", task.result as Uri?)
        browserIntent.putExtra("com.android.browser.application_id", applicationId)
        Log.i("GenericIdpActivity", "Opening IDP Sign In link in a browser window.")
        browserIntent.addFlags(1073741824)
        browserIntent.addFlags(268435456)
        activity.startActivity(browserIntent)
      }
    } else {
      Log.e("GenericIdpActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
      activity.w()
    }
  }

  override fun onSuccess(result: Any?) {
    when (kind) {
      3 -> {
        // Kind 3 reports an event with code 0 and the surface held in secondary to the consumer in
        // primary; u reports the same surface with code 1.
        val event = C.k_2(0, secondary as Surface)
        (primary as m0.a_2).accept(event)
      }
      else -> {
        val output = result as Q.m_2
        val node = (secondary as I.j).b as R.e_2
        // If the node's flag g is already set, the output is closed at once instead of being
        // handed to the node.
        if (node.g.get()) {
          output.close()
        } else {
          val task = Q.l_2(node, output)
          node.b(task, A0.c_2(output, 21))
        }
      }
    }
  }

  fun getDependentWorkIds(prerequisiteId: String?): ArrayList<String?> {
    // A null id is bound with f(1) instead of c(1, ...), so the statement always has its single
    // parameter set.
    val statement = b1.m_2.i(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?")
    if (prerequisiteId == null) {
      statement.f(1)
    } else {
      statement.c(1, prerequisiteId)
    }
    val database: WorkDatabase = primary as WorkDatabase_Impl
    // database.b() runs before the query is issued.
    database.b()
    val cursor: Cursor = P5.a(database, statement, false)
    val ids: ArrayList<String?>
    try {
      // The list is sized to the row count, and a null column keeps a null entry, so the list has
      // one element per row.
      ids = ArrayList(cursor.count)
      while (cursor.moveToNext()) {
        ids.add(if (cursor.isNull(0)) null else cursor.getString(0))
      }
    } finally {
      // The cursor and the statement are released even when reading a row throws.
      cursor.close()
      statement.m()
    }
    return ids
  }

  /** Caches in [metadata] whether the paint can draw the given characters as one glyph. */
  fun hasGlyph(sequence: CharSequence, start: Int, end: Int, metadata: K0.n_2): Boolean {
    val result = true
    // Field c on the metadata codes the cached check: 0 means not checked yet, 1 means no glyph, 2
    // means glyph present. Only 0 triggers the Paint check, so later calls use the cached answer.
    if (metadata.c == 0) {
      val checker = secondary as K0.d_2
      val item: A4.f_2 = metadata.c()
      val offset = item.a(8)
      if (offset != 0) {
        (item.d as ByteBuffer).getShort(offset + item.a)
      }
      val builderHolder = K0.d_2.b
      // The builder is created on first use and cleared on every check, so one instance is reused.
      // For example, start 3 and end 5 copies the characters at 3 and 4.
      if (builderHolder.get() == null) {
        builderHolder.set(StringBuilder())
      }
      val builder = builderHolder.get() as StringBuilder
      builder.setLength(0)
      for (index in start until end) {
        builder.append(sequence[index])
      }
      val paint: Paint = checker.a
      val text = builder.toString()
      f0.c_2.a
      metadata.c = if (paint.hasGlyph(text)) 2 else 1
    }
    return if (metadata.c != 2) false else result
  }

  fun isUseCaseAttached(name: String?): Boolean {
    val useCases = secondary as LinkedHashMap<String?, P0_2>
    // An unknown name gives false instead of throwing.
    if (!useCases.containsKey(name)) {
      return false
    }
    return (useCases.get(name) as P0_2).e
  }

  fun onDestroyActionMode(mode: l.a_2) {
    val wrapper = primary as w_2
    // The wrapped callback is told first, and the delegate's own teardown follows.
    val wrappedMode: l.e_2 = wrapper.j(mode)
    (wrapper.a as ActionMode.Callback).onDestroyActionMode(wrappedMode)
    val delegate = secondary as i.p_2
    // If n0_3 is set, the pending o0 callback is removed from the decor view.
    if (delegate.n0_3 != null) {
      delegate.f.decorView.removeCallbacks(delegate.o0)
    }
    if (delegate.m0 != null) {
      val previousAnimation: J_2? = delegate.p0
      // Any earlier p0 animation is stopped first, so two fades never run at once; the new
      // animation to 0 is stored in p0 so a later call can stop it.
      if (previousAnimation != null) {
        previousAnimation.b()
      }
      val animation: J_2 = G_2.a(delegate.m0)
      animation.a(0.0f)
      delegate.p0 = animation
      animation.d(i.i_2(this, 2))
    }
    // l0 is cleared before the sub-decor is refreshed and y() runs.
    delegate.l0 = null
    val subDecor: ViewGroup = delegate.s0
    G_2.a
    n0.w_2.c(subDecor)
    delegate.y()
  }

  fun onPrepareActionMode(mode: l.a_2, menuBuilder: m.l_2): Boolean {
    val subDecor: ViewGroup = (secondary as i.p_2).s0
    G_2.a
    n0.w_2.c(subDecor)
    val wrapper = primary as w_2
    val wrappedMode: l.e_2 = wrapper.j(mode)
    val menus = wrapper.d as X.k_2<Any?, Any?>
    // Menu wrappers are cached per menu builder in wrapper.d, so repeated prepare calls hand the
    // callback the same Menu object.
    var menu = menus.get(menuBuilder) as Menu?
    if (menu == null) {
      menu = m.C_2(wrapper.b as Context, menuBuilder)
      menus.put(menuBuilder, menu)
    }
    return (wrapper.a as ActionMode.Callback).onPrepareActionMode(wrappedMode, menu)
  }

  override fun then(task: Task<Any?>): Any? {
    // A failed task becomes a failed task with the same exception, so the chain carries the
    // original error.
    if (!task.isSuccessful) {
      val exception = task.exception
      l2.u_2.f(exception)
      return Tasks.forException<Any?>(exception)
    }
    val auth = secondary as FirebaseAuth
    val apiClient: e_2 = auth.e
    val idToken = (task.result as Y2.o_2).a
    l2.u_2.f(idToken)
    val tenantId = auth.k
    // A successful result gives an id token; the request p_2 is built from primary, that token and
    // the FirebaseAuth tenant id, and sent through the auth client.
    return apiClient.I(com.google.android.gms.internal.firebase_auth_api.p_2(4, primary as String?, idToken, tenantId))
  }

  override fun u(error: Throwable) {
    when (kind) {
      3 -> {
        // Kind 3 expects only C0_2 failures, checked through l6.e, and still reports event code 1
        // for the surface to the consumer.
        val cancelled = error is C0_2
        l6.e("Camera surface session should only fail with request cancellation. Instead failed due to:\n"
          + error, cancelled)
        val event = C.k_2(1, secondary as Surface)
        (primary as m0.a_2).accept(event)
      }
      else -> {
        val target = (primary as Q.k_2).f
        // A CancellationException for target value 2 gets its own message; every other failure is
        // logged with the error and the target name from M4.a.
        if (target == 2 && error is CancellationException) {
          A_2.a("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
        } else {
          A_2.j("DualSurfaceProcessorNode",
            "Downstream node failed to provide Surface. Target: " + M4.a(target), error)
        }
      }
    }
  }

  /** Parses the attribute lines of one peer section and adds the resulting peer to [primary]. */
  fun parsePeer(lines: ArrayList<CharSequence>) {
    val builder = I.j()
    for (line in lines) {
      val attribute = P3.a_2.a(line).orElseThrow(P3.j(1, line)) as P3.a_2
      // Keys are lowercased with Locale.ENGLISH, so matching does not depend on the device locale;
      // an unknown key throws UNKNOWN_ATTRIBUTE.
      val key = attribute.a.lowercase(Locale.ENGLISH)
      val value = attribute.b
      when (key) {
        "presharedkey" -> {
          try {
            // Single-valued keys overwrite one another, so when a key repeats, its last value
            // wins.
            builder.e = Optional.of(Q3.c_2.c(value))
          } catch (e: Q3.d_2) {
            throw P3.e_2(P3.d_2.PEER, P3.b_2.PRE_SHARED_KEY, e)
          }
        }
        "allowedips" -> {
          try {
            // The value is split on the separator P3.a_2.d, and each range is added to a
            // LinkedHashSet, so duplicates collapse and the first-seen order is kept. Unlike the
            // other keys, repeated lines accumulate.
            val ranges = P3.a_2.d.split(value)
            for (range in ranges) {
              val network = P3.i_2.a(range)
              (builder.b as LinkedHashSet<Any?>).add(network)
            }
          } catch (e: P3.n_2) {
            throw P3.e_2(P3.d_2.PEER, P3.b_2.ALLOWED_IPS, P3.c_2.INVALID_VALUE, e)
          }
        }
        "publickey" -> {
          try {
            builder.f = Q3.c_2.c(value)
          } catch (e: Q3.d_2) {
            throw P3.e_2(P3.d_2.PEER, P3.b_2.PUBLIC_KEY, e)
          }
        }
        "endpoint" -> {
          try {
            builder.c = Optional.of(P3.h_2.b(value))
          } catch (e: P3.n_2) {
            throw P3.e_2(P3.d_2.PEER, P3.b_2.ENDPOINT, P3.c_2.INVALID_VALUE, e)
          }
        }
        "persistentkeepalive" -> {
          try {
            val seconds = Integer.parseInt(value)
            // Accepts 0 through 65535. For example, "25" is stored as Optional.of(25), "0" becomes
            // an empty Optional, "70000" throws INVALID_VALUE, and "abc" throws through the
            // NumberFormatException path.
            if (seconds >= 0 && seconds <= 65535) {
              builder.d = if (seconds == 0) Optional.empty() else Optional.of(Integer.valueOf(seconds))
            } else {
              seconds.toString()
              throw P3.e_2(P3.d_2.PEER, P3.b_2.PERSISTENT_KEEPALIVE, P3.c_2.INVALID_VALUE, null)
            }
          } catch (e: NumberFormatException) {
            throw P3.e_2(P3.d_2.PEER, P3.b_2.PERSISTENT_KEEPALIVE, e)
          }
        }
        else -> throw P3.e_2(P3.d_2.PEER, P3.b_2.TOP_LEVEL, P3.c_2.UNKNOWN_ATTRIBUTE, null)
      }
    }
    // The public key is the only required attribute; it is checked after all lines are read, so a
    // missing key is reported even when every other line is valid.
    if ((builder.f as Q3.c_2?) == null) {
      throw P3.e_2(P3.d_2.PEER, P3.b_2.PUBLIC_KEY, P3.c_2.MISSING_ATTRIBUTE, null)
    }
    // The peer is appended to the list in primary only when every line parsed.
    val peer = P3.p_2(builder)
    (primary as ArrayList<Any?>).add(peer)
  }

  fun updateUseCase(name: String?, sessionConfig: I.C0_2, useCaseConfig: S0_2, streamSpec: I.m_2?, captureTypes: List<*>?) {
    val useCases = secondary as LinkedHashMap<String?, P0_2>
    // An unknown name is ignored; use cases are never added here.
    if (!useCases.containsKey(name)) {
      return
    }
    val updated = P0_2(sessionConfig, useCaseConfig, streamSpec, captureTypes)
    val previous = useCases.get(name) as P0_2
    // Flags e and f are copied from the old entry, so an update never changes attach state; put on
    // an existing key keeps its place in the LinkedHashMap order.
    updated.e = previous.e
    updated.f = previous.f
    useCases.put(name, updated)
  }

  override fun zza(message: String?) {
    // The message is turned into a Status by t5.a and passed to the callback's a.
    val status: Status = t5.a(message)
    (secondary as com.google.android.gms.internal.firebase_auth_api.C_2).a(status)
  }

  @Throws(GeneralSecurityException::class)
  override fun zza(): ByteArray {
    // Gives the KEM id for the curve in primary; it must cover the same curves as forCurve,
    // because g uses it to build the suite id.
    return when (primary as G8) {
      G8.NIST_P256 -> h4.c
      G8.NIST_P384 -> h4.d
      G8.NIST_P521 -> h4.e
      else -> throw GeneralSecurityException("Could not determine HPKE KEM ID")
    }
  }

  constructor(kind: Int) {
    this.kind = kind
  }

  /**
   * Stores both slots exactly in the order given.
   */
  constructor(kind: Int, first: Any?, second: Any?) {
    this.kind = kind
    primary = first
    secondary = second
  }

  constructor(value: Any?, kind: Int) {
    this.kind = kind
    primary = value
    secondary = null
  }

  /**
   * The argument order is reversed: the first argument goes to secondary and the second to
   * primary, which is how forCurve ends up with the HKDF helper in secondary.
   */
  constructor(second: Any?, first: Any?, kind: Int, flag: Boolean) {
    this.kind = kind
    secondary = second
    primary = first
  }

  /**
   * The binder's interface descriptor decides the slot: a platform messenger is wrapped in
   * primary, the compat form goes to secondary, and exactly one slot is non-null. Any other
   * descriptor is logged and throws RemoteException.
   */
  @Throws(RemoteException::class)
  constructor(binder: IBinder) {
    kind = 28
    val interfaceDescriptor = binder.interfaceDescriptor
    if (Objects.equals(interfaceDescriptor, "android.os.IMessenger")) {
      primary = Messenger(binder)
      secondary = null
    } else {
      if (!Objects.equals(interfaceDescriptor, "com.google.android.gms.iid.IMessengerCompat")) {
        Log.w("MessengerIpcClient", "Invalid interface descriptor: ".plus(interfaceDescriptor.toString()))
        throw RemoteException()
      }
      secondary = j2.e_2(binder)
      primary = null
    }
  }

  /**
   * Kind 18; a null keysetManager throws NullPointerException from requireNonNull after the
   * request and callback are stored. m reads the request and callback from the two slots.
   */
  constructor(keysetManager: m4_2?, request: E0_2?, callback: com.google.android.gms.internal.firebase_auth_api.C_2?) {
    kind = 18
    primary = request
    secondary = callback
    Objects.requireNonNull(keysetManager)
  }

  /**
   * Kind 5; a new W6 goes in secondary, and I7.b() is called after both slots are set.
   */
  constructor(surfaceManager: e0_2) {
    kind = 5
    secondary = W6()
    primary = surfaceManager
    I7.b()
  }

  /**
   * Kind 19; the package name goes in primary. secondary holds s2.b_2.a of the package's
   * certificate, or stays null when the package is not found or no single certificate is returned.
   */
  constructor(context: Context) {
    kind = 19
    val packageName = context.packageName
    l2.u_2.d(packageName)
    primary = packageName
    val certificate: ByteArray?
    try {
      certificate = s2.b_2.e(context, packageName)
    } catch (e: PackageManager.NameNotFoundException) {
      Log.e("FBA-PackageInfo", "no pkg: " + packageName)
      secondary = null
      return
    }
    if (certificate == null) {
      Log.e("FBA-PackageInfo", "single cert required: " + packageName)
      secondary = null
    } else {
      secondary = s2.b_2.a(certificate)
    }
  }

  /**
   * Kind 13; a null auth throws before secondary is set, and the value in primary becomes the
   * first string of the request that then sends.
   */
  constructor(auth: FirebaseAuth?, value: String?) {
    kind = 13
    primary = value
    Objects.requireNonNull(auth)
    secondary = auth
  }

  /**
   * Kind 0; the database goes in primary, which getDependentWorkIds queries, and secondary holds a
   * b_2 built over the same database.
   */
  constructor(database: WorkDatabase_Impl) {
    kind = 0
    primary = database
    secondary = b_2(database, 0)
  }

  /**
   * Kind 27; on API 33 and above H3.f_2.r(view) runs first, and the new object is written into
   * channel.b, so the channel refers to it from construction on.
   */
  constructor(view: Y3.w_2, inputMethodManager: InputMethodManager, channel: B.e_2) {
    kind = 27
    if (Build.VERSION.SDK_INT >= 33) {
      H3.f_2.r(view)
    }
    secondary = view
    primary = inputMethodManager
    channel.b = this
  }

  /**
   * Kind 4; starts with an empty use-case map, which the attach-state methods read and
   * updateUseCase changes.
   */
  constructor(cameraId: String?) {
    kind = 4
    secondary = LinkedHashMap<String, P0_2>()
    primary = cameraId
  }

  /**
   * Kind 26; the handler is registered on the "flutter/processtext" channel, and only the package
   * manager is kept, in primary.
   */
  constructor(messenger: a4.b_2, packageManager: PackageManager?) {
    kind = 26
    val handler = v3.c_2(this, 24)
    primary = packageManager
    j4.q_2(messenger, "flutter/processtext", j4.w_2.a, null).b(handler)
  }

  /**
   * Kind 6; primary holds the wrapper used by the action-mode methods, and secondary holds the
   * checker that hasGlyph reads.
   */
  constructor(wrapper: w_2?, unused: k3.e_2?, checker: K0.d_2?) {
    kind = 6
    primary = wrapper
    secondary = checker
  }

  /**
   * Kind 9; starts with the empty list that parsePeer appends peers to.
   */
  constructor() {
    kind = 9
    primary = ArrayList<Any?>()
  }

  /**
   * Kind 8; the animator is added to a new AnimatorSet held in secondary, and primary stays null.
   */
  constructor(animator: Animator) {
    kind = 8
    primary = null
    val set = AnimatorSet()
    secondary = set
    set.play(animator)
  }

  /**
   * Kind 25; the "flutter/platform" channel is stored in primary before the handler is registered
   * on it.
   */
  constructor(messenger: a4.b_2) {
    kind = 25
    val handler = A2.i_2(this, 25)
    val channel = j4.q_2(messenger, "flutter/platform", j4.l_2.a, null)
    primary = channel
    channel.b(handler)
  }
}
