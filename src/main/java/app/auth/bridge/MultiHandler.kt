/*
 * Serves as one class for many unrelated roles: the integer kind chooses the role, and the untyped
 * slots primary and secondary hold that role's collaborators. Each constructor fixes kind and
 * fills the slots, and the methods of that role cast the slots back; for example, the kind 22
 * helper keeps a keyset manager in secondary for getPublicKey and decrypt, and the kind 17 store
 * keeps events and ids for pollEvent. Only g, t and then branch on kind. Every other method relies
 * on its casts, so calling it on an instance built for another role throws ClassCastException or
 * NullPointerException. The roles cover HPKE-style key derivation and AES-CMAC, Firebase and Play
 * services callbacks, credential results, Flutter channel and platform-view delegation,
 * work-database preferences, and parsing of peer config lines.
 */
package app.auth.bridge

import app.auth.CredentialCallback
import app.auth.CredentialError
import app.auth.CredentialErrorCode
import app.auth.CredentialSuccess
import app.auth.DocumentInfo
import app.auth.PlatformGoogleIdTokenCredential

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import android.util.LongSparseArray
import android.view.MotionEvent
import android.view.View

import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import authorization.AuthorizationApi
import authorization.AuthorizationCallback
import authorization.AuthorizationService
import authorization.AuthorizationServiceClient
import authorization.BaseProxy
import authorization.MetadataFactory
import authorization.ParcelCodec

import binders.TaskBinderCallback

import channel.JsonCodec
import channel.MessageHandler
import channel.MethodCallHandler
import channel.MethodChannel
import channel.TreeRoot

import checks.Preconditions

import cloudmessaging.CloudMessagingApi
import cloudmessaging.CloudMessagingClient
import cloudmessaging.CloudMessagingService
import cloudmessaging.ParcelHelper

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.internal.firebase_auth_api.B4_2
import com.google.android.gms.internal.firebase_auth_api.C_2
import com.google.android.gms.internal.firebase_auth_api.E0_2
import com.google.android.gms.internal.firebase_auth_api.F0_2
import com.google.android.gms.internal.firebase_auth_api.J0
import com.google.android.gms.internal.firebase_auth_api.K_2
import com.google.android.gms.internal.firebase_auth_api.L0_2
import com.google.android.gms.internal.firebase_auth_api.O3_2
import com.google.android.gms.internal.firebase_auth_api.P3_2
import com.google.android.gms.internal.firebase_auth_api.S_2
import com.google.android.gms.internal.firebase_auth_api.V3_2
import com.google.android.gms.internal.firebase_auth_api.a4_2
import com.google.android.gms.internal.firebase_auth_api.a5
import com.google.android.gms.internal.firebase_auth_api.d2_2
import com.google.android.gms.internal.firebase_auth_api.e2_2
import com.google.android.gms.internal.firebase_auth_api.e4_2
import com.google.android.gms.internal.firebase_auth_api.g2_2
import com.google.android.gms.internal.firebase_auth_api.i2_2
import com.google.android.gms.internal.firebase_auth_api.i4
import com.google.android.gms.internal.firebase_auth_api.j4_2
import com.google.android.gms.internal.firebase_auth_api.p5
import com.google.android.gms.internal.firebase_auth_api.q5
import com.google.android.gms.internal.firebase_auth_api.r3_2
import com.google.android.gms.internal.firebase_auth_api.u3_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.RecaptchaActivity

import compat.BundleCompat

import config.Attribute
import config.BadConfigException
import config.ConfigLocation
import config.ConfigSection
import config.ErrorSupplier
import config.InetEndpoint
import config.InetNetwork
import config.KeysetBuilder
import config.ParseException
import config.Peer

import continuations.BundleContinuation

import credentials.CredentialResponse
import credentials.CustomCredential
import credentials.ResponseCallback

import errors.CancelledException
import errors.CredentialException
import errors.InterruptedCredentialException
import errors.NoCredentialException
import errors.ProviderConfigurationException
import errors.UnsupportedCredentialException

import events.EventSource

import fips.LongHashes

import googleid.GoogleIdTokenCredential

import handlers.BoundCallHandler
import handlers.BoundHandler

import input.InputTarget
import input.MotionEventId
import input.PendingBatch

import io.flutter.plugin.platform.r_2
import io.flutter.plugin.platform.s_2
import io.flutter.view.h_2

import keys.Key
import keys.KeyFormatException

import messenger.BinaryMessenger
import messenger.BinaryReply

import reply.ResultReply

import runnables.StopWorkRunnable

import runtime.PeerBuilder
import runtime.TaskExecutor

import services.ExecutorHolder
import services.MessagingRequest
import services.ParsingException
import services.Rpc

import sql.SqlQuery

import status.StatusMapper

import text.Strings

import tokens.TokenResult

import util.PackageWrappers
import util.ParcelFieldReader

import work.Processor
import work.StartStopToken

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.Provider
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Objects
import java.util.Optional
import java.util.PriorityQueue
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock

import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Implements many callback interfaces at once. Which override makes sense depends on the
 * constructor used, because each override reads primary and secondary with fixed casts.
 */
class MultiHandler : ResponseCallback<Any?, Any?>, Continuation<Any?, Any?>,
    com.google.android.gms.common.api.internal.k_2<Any?, Any?>, p5, S_2, a4_2, io.flutter.plugin.platform.l_2,
    OnCompleteListener<Any?>, MessageHandler {
    /**
     * Role tag that every constructor sets exactly once. g, t and then switch on it; the other
     * methods assume it only through their casts.
     */
    @JvmField
    val kind: Int
    /**
     * First role-specific slot. Its type depends on kind: Resources for kind 3, the SecretKeySpec
     * for kind 16, the LongSparseArray of events for kind 17, the peer list for kind 9.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Second role-specific slot. Examples: the Provider for kind 16, the id PriorityQueue for kind
     * 17, and the keyset manager for kind 22, which is null when its setup failed.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Base constructor that most others reach through this(kind, false). The flag is ignored and
     * both slots start null.
     */
    constructor(kind: Int, z1: Boolean) {
        this.kind = kind
    }

    /**
     * Stores the slots directly in argument order: o becomes primary and o1 becomes secondary.
     */
    constructor(o: Any?, o1: Any?, kind: Int, z1: Boolean) : this(kind, false) {
        this.primary = o
        this.secondary = o1
    }

    /**
     * Fills both slots with default containers chosen by kind. Kind 9 gets the list that
     * parsePeers appends to, kind 10 gets two synchronized weak-key maps, and kind 17 gets the
     * event store and id queue used by pollEvent. Any other value gets a lock plus an
     * insertion-ordered map.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // These lists are immutable and empty, so any add on them throws
            // UnsupportedOperationException.
            5 -> {
                this.primary = Collections.emptyList<Any>()
                this.secondary = Collections.emptyList<Any>()
            }
            9 -> {
                this.primary = ArrayList<Any>()
            }
            10 -> {
                // Entries disappear once nothing else references their key. Each wrapper
                // synchronizes on the map object itself, which is the lock notifyPending takes
                // while copying.
                this.primary = Collections.synchronizedMap(WeakHashMap<Any, Any>())
                this.secondary = Collections.synchronizedMap(WeakHashMap<Any, Any>())
            }
            17 -> {
                this.primary = LongSparseArray<Any>()
                this.secondary = PriorityQueue<Any>()
            }
            else -> {
                this.primary = ReentrantLock()
                this.secondary = LinkedHashMap<Any, Any>()
            }
        }
    }

    /**
     * The argument order is reversed compared with the four-argument constructor: o goes to
     * secondary and o1 goes to primary.
     */
    constructor(kind: Int, o: Any?, o1: Any?) {
        this.kind = kind
        this.secondary = o
        this.primary = o1
    }

    /**
     * Kind 3 setup for getStringResource. A null context fails in checkNotNull before any
     * resources are read.
     */
    constructor(context: Context) {
        kind = 3
        Preconditions.checkNotNull(context)
        val resources = context.resources
        primary = resources
        // Finds the package that owns the resource with this ID, so later getIdentifier calls
        // search that package. An unknown ID throws Resources.NotFoundException here.
        secondary = resources.getResourcePackageName(2131689517)
    }

    /**
     * Binds a method channel on the messenger and registers a handler that calls back into this
     * object; i also becomes kind. Values 25 and 26 select the platform-views and text-input
     * channels, and every other value selects the localization channel. The channel ends up in
     * primary while secondary stays null.
     */
    constructor(messenger: BinaryMessenger, i: Int) : this(i, false) {
        when (i) {
            25 -> {
                val handler = BoundHandler(this, 20)
                // This channel uses TreeRoot.instance as its codec argument; the other two
                // channels use JsonCodec.instance.
                val methodChannel = MethodChannel(messenger, "flutter/platform_views", TreeRoot.instance, null)
                primary = methodChannel
                methodChannel.setHandler(handler)
            }
            26 -> {
                val handler = BoundCallHandler(this, 28)
                val methodChannel = MethodChannel(messenger, "flutter/textinput", JsonCodec.instance, null)
                primary = methodChannel
                methodChannel.setHandler(handler)
            }
            else -> {
                val handler = BoundCallHandler(this, 24)
                val methodChannel = MethodChannel(messenger, "flutter/localization", JsonCodec.instance, null)
                primary = methodChannel
                methodChannel.setHandler(handler)
            }
        }
    }

    /**
     * Kind 12 keeps the request and the callback that m and zza(String) use. keysetManager is only
     * checked for null (a null throws NullPointerException after both slots are set) and is not
     * stored.
     */
    constructor(keysetManager: j4_2?, request: F0_2, callback: C_2) : this(12, false) {
        this.primary = request
        this.secondary = callback
        Objects.requireNonNull(keysetManager)
    }

    /**
     * Kind 16 AES-CMAC setup. It refuses to build when LongHashes.isAvailable(1) is false.
     * Otherwise it keeps the raw key bytes as an AES SecretKeySpec together with the Provider that
     * g passes to Mac.getInstance.
     */
    @Throws(GeneralSecurityException::class)
    constructor(bArr: ByteArray, provider: Provider?) : this(16, false) {
        if (!LongHashes.isAvailable(1)) {
            throw GeneralSecurityException("Cannot use AES-CMAC in FIPS-mode, as BoringCrypto module is not available")
        }
        this.primary = SecretKeySpec(bArr, "AES")
        this.secondary = provider
    }

    /**
     * Kind 28 assigns a listener that routes the source's events back into this object. It
     * replaces whatever listener the source held before.
     */
    constructor(target: InputTarget, source: EventSource) : this(28, false) {
        primary = target
        secondary = source
        source.listener = BoundHandler(this, 26)
    }

    /**
     * Kind 14 keeps the KDF description in primary for a and zza. secondary gets a keyset object
     * built on the provider from B4_2.A(), but only once the XDH key-factory and key-agreement
     * lookups succeed. When XDH is unsupported, those lookups throw a GeneralSecurityException
     * subtype, which leads to the fallback below.
     */
    constructor(b1: e2_2) : this(14, false) {
        primary = b1
        var keyManager: Any?
        try {
            val provider = B4_2.A()
            // A missing provider is raised as the same exception type, so it also takes the
            // fallback path.
            if (provider == null) {
                throw GeneralSecurityException("Conscrypt is not available.")
            }
            KeyFactory.getInstance("XDH", provider)
            KeyAgreement.getInstance("XDH", provider)
            val j_ = j4_2(provider, 0)
            keyManager = j_
            // t() runs inside the try, so a GeneralSecurityException thrown by it also selects the
            // fallback.
            j_.t()
        } catch (e1: GeneralSecurityException) {
            keyManager = V3_2(7) // not available
        }
        secondary = keyManager
    }

    /**
     * Kind 20 setup for then. primary is the string sent along with the token, and secondary is
     * the FirebaseAuth instance. A null FirebaseAuth throws NullPointerException after primary has
     * already been set.
     */
    constructor(b1: FirebaseAuth?, b: String?) : this(20, false) {
        this.primary = b
        Objects.requireNonNull(b1)
        this.secondary = b1
    }

    /**
     * Kind 22 builds a keyset whose preference file and master-key alias are both derived from b,
     * so each distinct b gets its own storage. Crypto or I/O failures are logged and leave
     * secondary null, which getPublicKey and decrypt check before use. A null context is not
     * caught and escapes as IllegalArgumentException.
     */
    constructor(a: Context?, b: String?) : this(22, false) {
        primary = b
        try {
            O3_2.a()
            val builder = KeysetBuilder(1)
            // Example: b = "abc" gives the preference file
            // com.google.firebase.auth.api.crypto.abc.
            val concat = "com.google.firebase.auth.api.crypto." + b
            if (a != null) {
                builder.context = a
                builder.keysetName = "GenericIdpKeyset"
                builder.prefFileName = concat
                builder.keyTemplate = P3_2.a
                val concat2 = "android-keystore://firebear_master_key_id." + b
                if (concat2.startsWith("android-keystore://")) {
                    builder.masterKeyUri = concat2
                    secondary = builder.build()
                } else {
                    throw IllegalArgumentException("key URI must start with android-keystore://")
                }
            } else {
                throw IllegalArgumentException("need an Android context")
            }
        } catch (e: GeneralSecurityException) {
            Log.e("FirebearCryptoHelper", "Exception encountered during crypto setup:\n" + e.message)
            secondary = null
        } catch (e2: IOException) {
            Log.e("FirebearCryptoHelper", "Exception encountered during crypto setup:\n" + e2.message)
            secondary = null
        }
    }

    /**
     * Kind 6 pairs the work processor with the executor that enqueueWork submits to.
     */
    constructor(b: Processor, c1: TaskExecutor) : this(6, false) {
        this.primary = b
        this.secondary = c1
    }

    /**
     * Kind 0 wraps the work database together with an adapter over it, for use by
     * getLongPreference and runInTransaction.
     */
    constructor(b: WorkDatabase_Impl) : this(0, false) {
        this.primary = b
        this.secondary = PreferenceAdapter(b, 1)
    }

    companion object {
        @JvmField
        var sharedInstance: MultiHandler? = null
        @JvmField
        var firstInstance: MultiHandler? = null

        /**
         * Builds a map of the text and its selection and composing bounds under fixed keys. Values
         * go in unchanged, so a null text is stored as null.
         */
        @JvmStatic
        fun createEditingState(
            text: String?,
            selectionBase: Int,
            selectionExtent: Int,
            composingBase: Int,
            composingExtent: Int
        ): HashMap<String, Any?> {
            val hashMap = HashMap<String, Any?>()
            hashMap["text"] = text
            hashMap["selectionBase"] = selectionBase
            hashMap["selectionExtent"] = selectionExtent
            hashMap["composingBase"] = composingBase
            hashMap["composingExtent"] = composingExtent
            return hashMap
        }

        /**
         * Returns the cached kind 22 helper. A new one is built when none exists or when the
         * cached primary string differs from str; Objects.equals treats two nulls as equal.
         * Example: the calls "a", "a", "b", "a" build three helpers, because only the most recent
         * one is kept.
         */
        @JvmStatic
        fun getOrCreate(context: Context?, str: String?): MultiHandler {
            val noPlatformViewsController = sharedInstance
            if (noPlatformViewsController == null || !Objects.equals(noPlatformViewsController.primary as String?, str)) {
                sharedInstance = MultiHandler(context, str)
            }
            return sharedInstance!!
        }

        @JvmField
        var cachedHolder: PendingBatch? = null
    }

    /**
     * Kind 11 routes by input length: inputs up to 64 bytes go to the q5 in primary, longer ones
     * to the MultiHandler in secondary. Every other kind runs AES-CMAC with the stored key and
     * provider and returns the first i bytes of the tag.
     */
    override fun g(bArr: ByteArray, i: Int): ByteArray {
        when (kind) {
            11 -> {
                return if (bArr.size <= 64) {
                    (primary as q5).g(bArr, i)
                } else (secondary as MultiHandler).g(bArr, i)
            }
            else -> {
                // A fresh Mac is created and initialized on each call, so no state carries over
                // between calls.
                if (i > 16) {
                    throw InvalidAlgorithmParameterException("outputLength must not be larger than 16")
                }
                val mac = Mac.getInstance("AESCMAC", secondary as Provider?)
                mac.init(primary as SecretKeySpec?)
                val doFinal = mac.doFinal(bArr)
                // The AES-CMAC tag is 16 bytes, so with i at most 16, copyOf only truncates; for
                // example, i = 10 returns tag bytes 0 to 9. A negative i makes copyOf throw
                // NegativeArraySizeException.
                if (i != doFinal.size) {
                    return Arrays.copyOf(doFinal, i)
                }
                return doFinal
            }
        }
    }

    /**
     * Task-API call body: o is the connected client and o2 is the completion source to settle.
     * Kind 7 sends an authorization request and any other kind sends a cloud-messaging request. In
     * both cases, the callback binder written into the parcel is what later completes the source.
     */
    override fun t(o: Any?, o2: Any?) {
        // Both branches need the source, so the cast happens before dispatch; an o2 of the wrong
        // type throws here.
        val source = o2 as TaskCompletionSource<Any?>
        when (kind) {
            7 -> {
                val client: com.google.android.gms.common.internal.a_2 = o as AuthorizationServiceClient
                val callback = AuthorizationCallback(primary as AuthorizationApi, source)
                val proxy: BaseProxy = client.i() as AuthorizationService
                val request = secondary as AuthorizationRequest
                val metadata: com.google.android.gms.common.api.f_2 = MetadataFactory.create()
                val parcel = proxy.obtainParcel()
                val marker = ParcelCodec.marker
                // Binder transactions are read by position, so the order callback binder, request,
                // metadata must match what the remote side expects.
                parcel.writeStrongBinder(callback)
                ParcelCodec.writeParcelable(parcel, request)
                ParcelCodec.writeParcelable(parcel, metadata)
                proxy.transact(parcel, 1)
            }
            else -> {
                val client: com.google.android.gms.common.internal.a_2 = o as CloudMessagingClient
                val api = primary as CloudMessagingApi
                val binderCallback = TaskBinderCallback(api, source)
                val context = api.context
                var versionCode = 0
                try {
                    // If the package lookup fails, the version code stays 0 and the request is
                    // still sent.
                    versionCode = PackageWrappers.of(context).getPackageInfo(0, context.packageName).versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                }
                val request = secondary as MessagingRequest
                // The request object is changed in place, so after this call the caller's
                // MessagingRequest holds the version code.
                request.versionCode = versionCode
                val service = client.i() as CloudMessagingService
                val options = com.google.android.gms.common.api.h_2.i().a()
                com.google.android.gms.common.api.f_2(options, false).c = false
                val settings = com.google.android.gms.common.api.f_2(options, true)
                settings.c = false
                val parcel = Parcel.obtain()
                // The layout is the interface token, then the callback binder, then each
                // parcelable preceded by writeInt(1), the usual marker that a non-null object
                // follows.
                parcel.writeInterfaceToken("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService")
                val marker = ParcelHelper.marker
                parcel.writeStrongBinder(binderCallback)
                parcel.writeInt(1)
                request.writeToParcel(parcel, 0)
                parcel.writeInt(1)
                settings.writeToParcel(parcel, 0)
                val replyParcel = Parcel.obtain()
                try {
                    // readException rethrows any exception the remote wrote into the reply. The
                    // finally block recycles both parcels whether or not transact or readException
                    // threw.
                    service.remote.transact(1, parcel, replyParcel, 0)
                    replyParcel.readException()
                } finally {
                    parcel.recycle()
                    replyParcel.recycle()
                }
            }
        }
    }

    // Labeled extract ("eae_prk") followed by labeled expand ("shared_secret")
    override fun a(bArr: ByteArray, sVar: BridgeHost): ByteArray {
        // secondary's b combines the encoding of sVar.primary with bArr to produce the secret
        // input. The KEM context is built from bArr and the encoding of sVar.secondary. Both
        // labeled steps share the same version and suite-ID prefix. The expand length equals the
        // MAC length of the algorithm named by kdf.b, for example 32 bytes for HmacSha256.
        val bArr2 = (sVar.primary as com.google.android.gms.internal.firebase_auth_api.e_2).b()
        val bArr3 = (secondary as i4).b(bArr2, bArr)
        val kemContext = g2_2.W(bArr, (sVar.secondary as com.google.android.gms.internal.firebase_auth_api.e_2).b())
        val suiteId = g2_2.W(e4_2.m, e4_2.b)
        val kdf = primary as e2_2
        val macLength = Mac.getInstance(kdf.b).macLength
        val charset = a5.a
        val bytes = "eae_prk".toByteArray(charset)
        val version = e4_2.o
        return kdf.a(
            macLength,
            kdf.b(g2_2.W(version, suiteId, bytes, bArr3), null),
            g2_2.W(e4_2.b(2, macLength), version, suiteId, "shared_secret".toByteArray(charset), kemContext)
        )
    }

    /**
     * Wraps the token in a StopWorkRunnable for the stored Processor and hands it to the executor.
     * This method only schedules; the runnable's work happens whenever the executor runs it.
     */
    fun enqueueWork(workSpecId: StartStopToken, reason: Int) {
        val workerWrapper = StopWorkRunnable(primary as Processor, workSpecId, false, reason)
        (secondary as TaskExecutor).execute(workerWrapper)
    }

    /**
     * Reads one long from the Preference table for the given key. It returns null when no row
     * matches or the stored value is SQL NULL. The cursor and the acquired query are released in
     * finally even if reading throws.
     */
    fun getLongPreference(s: String?): Long? {
        val acquire = SqlQuery.acquire(1, "SELECT long_value FROM Preference where `key`=?")
        acquire.bindString(1, s)
        val workSpecDao_Impl: WorkDatabase = primary as WorkDatabase_Impl
        workSpecDao_Impl.b()
        val query = ParcelFieldReader.query(workSpecDao_Impl, acquire, false)
        try {
            return if (query.moveToFirst() && !query.isNull(0)) query.getLong(0) else null
        } finally {
            query.close()
            acquire.release()
        }
    }

    /**
     * Inserts the preference through the adapter between c() and k(). o() is reached only when
     * insert returns normally, while k() runs on every path, so a failed insert is never followed
     * by o().
     */
    fun runInTransaction(preference: PreferenceEntry) {
        val workDatabase_Impl: WorkDatabase = primary as WorkDatabase_Impl
        workDatabase_Impl.b()
        workDatabase_Impl.c()
        try {
            (secondary as PreferenceAdapter).insert(preference)
            workDatabase_Impl.o()
        } finally {
            workDatabase_Impl.k()
        }
    }

    /**
     * Maps the KDF name in primary to its identifier, then returns e4_2.b only for the HmacSha256
     * identifier. HmacSha384 and HmacSha512 pass the first step but end in the KEM-ID exception.
     * Any other name fails at the first step.
     */
    override fun zza(): ByteArray? {
        val kdfIdentifier =
            when ((primary as e2_2).b) {
                "HmacSha256" -> {
                    e4_2.f
                }
                "HmacSha384" -> {
                    e4_2.g
                }
                "HmacSha512" -> {
                    e4_2.h
                }
                else -> {
                    throw GeneralSecurityException("Could not determine HPKE KDF ID")
                }
            }
        if (Arrays.equals(kdfIdentifier, e4_2.f)) {
            return e4_2.b
        } else {
            throw GeneralSecurityException("Could not determine HPKE KEM ID")
        }
    }

    /**
     * Returns the public part of the keyset, serialized and Base64-encoded with the same flags
     * that decrypt decodes with. It returns null when setup failed or writing throws. It locks the
     * keyset manager just as decrypt does, so the two never use the manager at the same time.
     */
    fun getPublicKey(): String? {
        if (secondary == null) {
            Log.e("FirebearCryptoHelper", "KeysetManager failed to initialize - unable to get Public key")
            return null
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
        val outputStreamKeysetWriter = j4_2(byteArrayOutputStream, 12)
        var e: Exception? = null
        try {
            val keysetManager = secondary as j4_2
            synchronized(keysetManager) {
                keysetManager.s().getPublicHandle().writeTo(outputStreamKeysetWriter)
                return@synchronized
            }
        } catch (e2: GeneralSecurityException) {
            e = e2
        } catch (e3: IOException) {
            e = e3
        }
        if (e != null) {
            Log.e("FirebearCryptoHelper", "Exception encountered when attempting to get Public Key:\n" + e.message)
            return null
        }
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 8)
    }

    /**
     * Resolves a string resource by name in the package found at construction. getIdentifier
     * returns 0 for an unknown name, which is mapped to null here instead of an exception.
     */
    fun getStringResource(s: String): String? {
        val packageName = secondary as String?
        val resources = primary as Resources
        val i = resources.getIdentifier(s, "string", packageName)
        if (i == 0) {
            return null
        }
        return resources.getString(i)
    }

    /**
     * Looks the id up in the r_2 in secondary first and falls back to the s_2 in primary, so an id
     * known to both resolves to the secondary's view. When the secondary lookup succeeds, it runs
     * twice.
     */
    override fun f(i: Int): View? {
        val platformViewsController = secondary as r_2
        if (platformViewsController.f(i) != null) {
            return platformViewsController.f(i)
        }
        return (primary as s_2).f(i)
    }

    /**
     * Decodes the call with the channel's codec and passes it to the handler along with a
     * ResultReply that wraps reply. Only RuntimeExceptions from the handler are caught; they are
     * logged and answered with an error envelope carrying the message and stack trace. Decoding
     * sits outside the try, so a malformed message throws to the caller without any reply. Here
     * the channel is in secondary and the handler in primary, the reverse of the messenger
     * constructor.
     */
    override fun handleMessage(byteBuffer: ByteBuffer?, reply: BinaryReply) {
        val methodChannel = secondary as MethodChannel
        val call = methodChannel.codec.decodeMethodCall(byteBuffer)
        try {
            (primary as MethodCallHandler).onMethodCall(call, ResultReply(2, this, reply))
        } catch (e2: RuntimeException) {
            Log.e("MethodChannel#" + methodChannel.name, "Failed to handle method call", e2)
            val message = e2.message
            val stackTraceString = Log.getStackTraceString(e2)
            reply.reply(methodChannel.codec.encodeErrorEnvelope(message, stackTraceString))
        }
    }

    /**
     * Opens the Uri from the task result. If no activity handles VIEW, it logs and calls w() on
     * the activity. If one does but no Custom Tabs service exists, it starts a plain VIEW intent
     * whose browser application-id extra is set to secondary. Otherwise it starts the intent from
     * the i2_2 builder with the same two flags and the Uri.
     */
    override fun onComplete(task: Task<Any?>) {
        val shared = RecaptchaActivity.O
        val str = "android.intent.action.VIEW"
        val intent = Intent(str)
        val activity = primary as RecaptchaActivity
        // The probe intent has no data, so this only checks that some activity handles a generic
        // VIEW.
        val resolveActivity: ResolveInfo? = activity.packageManager.resolveActivity(intent, 0)
        val str2 = secondary as String?
        if (resolveActivity != null) {
            val queryIntentServices: List<ResolveInfo>? = activity.packageManager.queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0)
            if (queryIntentServices == null || queryIntentServices.isEmpty()) {
                val intent2 = Intent("android.intent.action.VIEW", task.result as Uri?)
                intent2.putExtra("com.android.browser.application_id", str2)
                intent2.addFlags(1073741824)
                intent2.addFlags(268435456)
                activity.startActivity(intent2)
                return
            }
            val builder = i2_2(3)
            val builder2 = builder.a()
            val intent3 = builder2.b as Intent
            intent3.addFlags(1073741824)
            intent3.addFlags(268435456)
            intent3.setData(task.result as Uri?)
            activity.startActivity(intent3, null)
            return
        }
        Log.e("RecaptchaActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
        activity.w()
    }

    /**
     * Translates a credential exception into a CredentialError by its class, with the first
     * matching branch winning, and hands the error to the callback in primary. Any other subtype
     * becomes UNKNOWN. The message is copied and the third argument stays null.
     */
    override fun onError(p0: Any?) {
        val error: CredentialError
        val exception = p0 as CredentialException
        when (exception) {
            is CancelledException -> {
                error = CredentialError(
                    CredentialErrorCode.CANCELED, exception.message, null
                )
            }
            is InterruptedCredentialException -> {
                error = CredentialError(
                    CredentialErrorCode.INTERRUPTED, exception.message, null
                )
            }
            is ProviderConfigurationException -> {
                error = CredentialError(
                    CredentialErrorCode.PROVIDER_CONFIGURATION_ISSUE, exception.message, null
                )
            }
            is UnsupportedCredentialException -> {
                error = CredentialError(
                    CredentialErrorCode.UNSUPPORTED, exception.message, null
                )
            }
            is NoCredentialException -> {
                error = CredentialError(
                    CredentialErrorCode.NO_CREDENTIAL, exception.message, null
                )
            }
            else -> {
                error = CredentialError(
                    CredentialErrorCode.UNKNOWN, exception.message, null
                )
            }
        }
        FileText.complete(primary as CredentialCallback, error)
    }

    /**
     * Accepts only a custom credential of the Google ID token type; anything else completes the
     * callback with UNEXPECTED_CREDENTIAL_TYPE. Because the && short-circuits, the type is read
     * only after the custom check passes.
     */
    override fun onResult(p0: Any?) {
        val credential = (p0 as CredentialResponse).credential
        val isCustom = credential is CustomCredential
        val callback = primary as CredentialCallback
        if (isCustom && (credential.type as String) == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
            val converter = (secondary as DocumentInfo).converter
            val bundle = credential.data as Bundle
            val secret: GoogleIdTokenCredential
            try {
                val string = bundle.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
                val string2 = bundle.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
                val string3 = bundle.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")
                val string4 = bundle.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")
                val string5 = bundle.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")
                // From API 33 the typed BundleCompat read is used. Older releases fall back to the
                // untyped getParcelable and cast the result to Uri.
                val profilePictureUri: Uri?
                if (Build.VERSION.SDK_INT >= 33) {
                    profilePictureUri = BundleCompat.getProfilePictureUri(bundle) as Uri?
                } else profilePictureUri = bundle.getParcelable<Parcelable>("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI") as Uri?
                val string6 = bundle.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER")
                // The ID and ID token are required. If either is missing, !! throws; the catch
                // rewraps that as ParsingException and throws it to the caller instead of
                // completing the callback. The name, picture and phone fields may be null.
                secret = GoogleIdTokenCredential(string!!, string2!!, string3,
                    string4, string5, profilePictureUri,
                    string6)
            } catch (e: Exception) {
                throw ParsingException(e)
            }
            // Copies the fields into the platform type, turning the picture Uri into its string,
            // or null when there is none.
            val googleCredential = PlatformGoogleIdTokenCredential(secret.displayName, secret.familyName, secret.givenName, secret.id, secret.idToken, secret.phoneNumber, secret.profilePictureUri?.toString())
            FileText.complete(callback, CredentialSuccess(googleCredential))
        } else {
            FileText.complete(callback, CredentialError(CredentialErrorCode.UNEXPECTED_CREDENTIAL_TYPE, "Unexpected credential type: " + credential, null))
        }
    }

    /**
     * Converts the status string through StatusMapper and forwards the result to the kind 12
     * callback in secondary.
     */
    override fun zza(p0: String) {
        val status = StatusMapper.toStatus(p0)
        (secondary as C_2).a(status)
    }

    /**
     * Fails outstanding pending results and task sources with the given status. With asResult true
     * every entry is failed; otherwise only entries whose map value is true. Each map is copied
     * under its own lock and the loops run on the copies. As a result, Q and trySetException run
     * without either lock held, and map changes made during those calls don't disturb iteration.
     */
    fun notifyPending(asResult: Boolean, asErrorStatus: Status) {
        val pendingResults = primary as Map<*, *>
        val hashMap = synchronized(pendingResults) { HashMap(pendingResults) }
        val taskSources = secondary as Map<*, *>
        val hashMap2 = synchronized(taskSources) { HashMap(taskSources) }
        for (entry in hashMap.entries) {
            if (asResult || (entry.value as Boolean)) {
                (entry.key as BasePendingResult<*>).Q(asErrorStatus)
            }
        }
        for (entry2 in hashMap2.entries) {
            // trySetException does nothing to a source that is already complete, so failing the
            // same source twice does not throw.
            if (asResult || (entry2.value as Boolean)) {
                (entry2.key as TaskCompletionSource<*>).trySetException(com.google.android.gms.common.api.e_2(asErrorStatus))
            }
        }
    }

    /**
     * Forwards b() to both collaborators, primary first.
     */
    override fun b() {
        (primary as s_2).b()
        (secondary as r_2).b()
    }

    /**
     * Accepts only 32, 48 or 64 and stores the value boxed in primary for buildParameters. Any
     * other value throws and leaves the previous size in place; for example, 16 fails with a
     * message naming 16.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(i: Int) {
        if (i == 32 || i == 48 || i == 64) {
            this.primary = Integer.valueOf(i)
            return
        }
        throw InvalidAlgorithmParameterException(
            String.format(
                "Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported",
                i
            )
        )
    }

    /**
     * Stores the same wrapper, possibly null, in a field of each collaborator so that both hold
     * the same reference.
     */
    override fun c(viewWrapper: h_2?) {
        (primary as s_2).x.a = viewWrapper
        (secondary as r_2).w.a = viewWrapper
    }

    /**
     * Returns false whenever the r_2 in secondary holds a view for the id. Only otherwise does it
     * ask the s_2 in primary.
     */
    override fun d(i: Int): Boolean {
        val platformViewsController = this.secondary as r_2
        if (platformViewsController.f(i) != null) {
            return false
        }
        return (primary as s_2).d(i)
    }

    /**
     * Decodes the Base64 input with the flags getPublicKey encodes with, decrypts it with a null
     * second argument, and reads the bytes as UTF-8. A missing manager, or a
     * GeneralSecurityException from decryption, gives null. When r3_2.a() is true, the exception
     * is rewrapped as IllegalStateException, which the outer catch does not handle, so it reaches
     * the caller.
     */
    fun decrypt(base64Str: String): String? {
        val keysetManager = secondary as j4_2?
        if (keysetManager == null) {
            Log.e("FirebearCryptoHelper", "KeysetManager failed to initialize - unable to decrypt payload")
            return null
        }
        try {
            return synchronized(keysetManager) {
                val handle = (secondary as j4_2).s()
                try {
                    if (r3_2.a()) {
                        throw GeneralSecurityException("Cannot use non-FIPS-compliant HybridConfigurationV1 in FIPS mode")
                    }
                } catch (e1: GeneralSecurityException) {
                    throw IllegalStateException(e1)
                }
                // Invalid Base64 makes decode throw IllegalArgumentException, which also passes
                // the outer catch.
                String(
                    (handle.getPrimitive(B4_2.u_3, d2_2::class.java) as d2_2).b(Base64.decode(base64Str, 8), null),
                    StandardCharsets.UTF_8
                )
            }
        } catch (e: GeneralSecurityException) {
            Log.e("FirebearCryptoHelper", "Exception encountered while decrypting bytes:\n" + e.message)
            return null
        }
    }

    /**
     * Routes the enrollment response by the request's class. A J0 request sends only response.a()
     * to zzb, an L0_2 request passes the whole response to n, and any other request throws
     * IllegalArgumentException naming its class.
     */
    override fun m(result: K_2) {
        val response = result as E0_2
        val request = primary as F0_2
        val callback = secondary as C_2
        if (request is J0) {
            callback.zzb(response.a())
        } else if (request is L0_2) {
            callback.n(response)
        } else {
            throw IllegalArgumentException(Strings.concat("startMfaEnrollmentRequest must be an instance of either StartPhoneMfaEnrollmentRequest or StartTotpMfaEnrollmentRequest but was ", request.javaClass.name, "."))
        }
    }

    /**
     * Continuation step. For kind 2, when the task succeeded with a bundle containing
     * google.messenger, the bundle in secondary is sent through the Rpc and the reply is mapped by
     * BundleContinuation. A failed task, a null result or a missing key returns the original task.
     * For other kinds, a failure is passed on as a failed task with the same exception; a success
     * executes a request built from primary, the token and the auth instance's k.
     */
    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            2 -> {
                var task3: Task<*> = task
                val rpc = primary as Rpc
                if (task.isSuccessful) {
                    val result: BaseBundle? = task.result as Bundle?
                    if (result != null && result.containsKey("google.messenger")) {
                        task3 = rpc.send(secondary as Bundle).onSuccessTask(ExecutorHolder.executor, BundleContinuation.instance)
                    }
                }
                return task3
            }
            else -> {
                if (!task.isSuccessful) {
                    val exception = task.exception
                    Preconditions.checkNotNull(exception)
                    return Tasks.forException<Any?>(exception!!)
                }
                val firebaseAuth = secondary as FirebaseAuth
                val e = firebaseAuth.e
                val str = (task.result as TokenResult).token
                Preconditions.checkNotNull(str)
                val k = firebaseAuth.k
                return e.execute(com.google.android.gms.internal.firebase_auth_api.p_2(primary as String?, str, k, 4))
            }
        }
    }

    /**
     * Returns read-only views of both maps, not copies, so later put2 calls show through the
     * snapshot, and writes through the views throw UnsupportedOperationException.
     */
    fun snapshot(): TaggedHolder {
        val unmodifiableMap: Map<*, *> = Collections.unmodifiableMap(primary as HashMap<out Any?, out Any?>)
        val unmodifiableMap2: Map<*, *> = Collections.unmodifiableMap(secondary as HashMap<out Any?, out Any?>)

        return TaggedHolder(19, unmodifiableMap, unmodifiableMap2)
    }

    @Throws(GeneralSecurityException::class)
    fun buildParameters(): u3_2 {
        val intValue = (primary as Int?) ?: throw GeneralSecurityException("Key size is not set")
        if (secondary != null) {
            return u3_2(intValue, (secondary as e2_2))
        } else {
            throw GeneralSecurityException("Variant is not set")
        }
    }

    /**
     * The queue yields ids in ascending order. Ids below the requested one are dropped together
     * with their stored events, a matching head is removed, and the event for the id is returned
     * and removed, or null if none was stored. Example: with queue [3, 5, 8] and a request for 5,
     * event 3 is discarded, 5 is polled and its event returned, and the queue becomes [8].
     */
    fun pollEvent(eventId: MotionEventId): MotionEvent? {
        while (!(secondary as PriorityQueue<Long>).isEmpty() && (secondary as PriorityQueue<Long>).peek() < eventId.id) {
            (primary as LongSparseArray<MotionEvent>).remove((secondary as PriorityQueue<Long>).poll())
        }
        if (!(secondary as PriorityQueue<Long>).isEmpty() && (secondary as PriorityQueue<Long>).peek() == eventId.id) {
            (secondary as PriorityQueue<Long>).poll()
        }
        val motionEvent0 = (primary as LongSparseArray<MotionEvent>)[eventId.id]
        (primary as LongSparseArray<MotionEvent>).remove(eventId.id)
        return motionEvent0
    }

    /**
     * Keeps primary as the enum-to-value map and secondary as the value-to-enum map. Reusing a
     * value for a second enum points secondary at the newer enum, while primary keeps both forward
     * entries.
     */
    fun put2(enum0: Enum<*>, obj: Any?) {
        (primary as HashMap<Any?, Any?>).put(enum0, obj)
        (secondary as HashMap<Any?, Any?>).put(obj, enum0)
    }

    /**
     * Parses one peer section of key = value lines into a PeerBuilder and appends the built Peer
     * to the list in primary. Keys match case-insensitively through English lower-casing. A
     * repeated key overwrites single values, while allowed IPs accumulate in insertion order with
     * duplicates dropped by the set. Any error throws BadConfigException before the peer is added,
     * so primary is unchanged on failure.
     */
    fun parsePeers(list: ArrayList<*>) {
        val wgConfigFields = PeerBuilder(3)
        val iterator = list.iterator()
        val location = ConfigLocation.PUBLIC_KEY
        val wgConfigSection = ConfigSection.PEER
        while (iterator.hasNext()) {
            val str = iterator.next() as CharSequence
            // A line that does not parse as an attribute throws the exception supplied by
            // ErrorSupplier for that line.
            val attribute = Attribute.parse(str).orElseThrow(ErrorSupplier(1, str)) as Attribute
            val lowerCase = attribute.key.lowercase(Locale.ENGLISH)
            val str3 = attribute.value
            when (lowerCase) {
                "presharedkey" -> {
                    try {
                        wgConfigFields.preSharedKey = Optional.of(Key.fromBase64(str3))
                    } catch (e: KeyFormatException) {
                        throw BadConfigException(
                            wgConfigSection,
                            ConfigLocation.PRE_SHARED_KEY,
                            1,
                            e
                        )
                    }
                }
                "allowedips" -> {
                    try {
                        // Each list entry is parsed in turn, and the first bad entry aborts the
                        // whole section.
                        val splitToIp = Attribute.LIST_SEPARATOR.split(str3)
                        for (s1 in splitToIp) {
                            val network = InetNetwork.parse(s1)
                            (wgConfigFields.allowedIps as LinkedHashSet<Any?>).add(network)
                        }
                    } catch (e: ParseException) {
                        throw BadConfigException(wgConfigSection, ConfigLocation.ALLOWED_IPS, 3, e)
                    }
                }
                "publickey" -> {
                    try {
                        wgConfigFields.publicKey = Key.fromBase64(str3)
                    } catch (e3: KeyFormatException) {
                        throw BadConfigException(wgConfigSection, location, 1, e3)
                    }
                }
                "endpoint" -> {
                    try {
                        wgConfigFields.endpoint = Optional.of(InetEndpoint.parse(str3))
                    } catch (e: ParseException) {
                        throw BadConfigException(wgConfigSection, ConfigLocation.ENDPOINT, 3, e)
                    }
                }
                "persistentkeepalive" -> {
                    val keepaliveLocation = ConfigLocation.PERSISTENT_KEEPALIVE
                    try {
                        val parseInt = java.lang.Integer.parseInt(str3)
                        // The accepted range is 0 to 65535. Out-of-range values throw with code 3,
                        // and non-numeric text reaches the catch and throws with code 2.
                        if (parseInt < 0 || parseInt > 65535) {
                            parseInt.toString()
                            throw BadConfigException(wgConfigSection, keepaliveLocation, 3, null)
                        }
                        // 0 is stored as an empty Optional rather than Optional.of(0); for
                        // example, 25 is stored as Optional.of(25).
                        wgConfigFields.persistentKeepalive =
                            if (parseInt == 0) Optional.empty<Int>() else Optional.of(parseInt)
                    } catch (e: NumberFormatException) {
                        throw BadConfigException(wgConfigSection, keepaliveLocation, 2, e)
                    }
                }
                else -> throw BadConfigException(wgConfigSection, ConfigLocation.TOP_LEVEL, 7, null)
            }
        }
        // The public key is the only required attribute. It is checked after all lines are read,
        // so its position within the section does not matter.
        if ((wgConfigFields.publicKey as Key?) == null) {
            throw BadConfigException(wgConfigSection, location, 4, null)
        }
        (primary as ArrayList<Any?>).add(Peer(wgConfigFields))
    }
}
