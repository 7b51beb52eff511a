/*
 * Picks one of five background jobs by kind and reads its inputs by casting the untyped fields
 * payload, target, name, extra and callback, whose meaning differs in each branch. Nothing is
 * returned from run. Each branch hands back its outcome through a Result posted to a
 * main-thread Handler, a TaskCompletionSource, a Pigeon reply callback or a Completer. A caller
 * must fill the fields with exactly the types the chosen branch casts to, or run throws a
 * ClassCastException before any outcome is delivered. The probe, Firebase and work branches block
 * on sockets, Tasks.await or database queries.
 */
package app.tasks

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import bindings.AppInitRunnable
import collections.ArgsBuilder
import collections.CollectionUtils
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import diagnostics.PigeonErrors
import failures.ResultError
import app.identity.DocumentTreeFiles
import vault.bridge.VaultBridge
import firebase.FirebaseAppLookup
import firebase.FirebaseOptionsData
import initialization.FirebaseAppInitializer
import initialization.FirebaseConfig
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import java.io.Serializable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.regex.Pattern
import model.PigeonMessageChannel
import model.WorkSpec
import model.WorkSpecIdAndState
import replies.ResultPost
import io.flutter.plugin.common.MethodChannel
import results.PendingWriteRequest
import scheduling.WorkSpecEnqueuer
import text.StringUtils
import app.vpn.bridge.MainActivityHolder
import util.Completer
import util.Validate
import webview.ReplyCallback
import webview.VoidReplyCallback
import webview.WebViewClientHost
import work.WorkRequest
import work.WorkResult
import work.WorkState
import workmanager.WorkContext

/**
 * Runs one of several background jobs, selected by [kind]: a media store write
 * request, a local network probe, a Firebase app initialization, WebView client
 * callbacks to Dart, or an update of a uniquely named periodic work.
 */
class BackgroundTask(
    @JvmField val payload: Any?,
    @JvmField val target: Any?,
    @JvmField val name: String?,
    @JvmField val extra: Any?,
    @JvmField val callback: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Takes name before target and narrows extra to Serializable, then reorders both into the
     * primary constructor.
     */
    constructor(payload: Any?, name: String?, target: Any?, extra: Serializable?, callback: Any?, kind: Int) :
        this(payload, target, name, extra, callback, kind)

    /**
     * Always builds a kind 4 task: the view goes to target, the handler to extra, the host to name
     * and the realm to callback.
     */
    constructor(payload: WebViewClientHost, target: WebView, extra: HttpAuthHandler, name: String, callback: String) :
        this(payload, target, name, extra, callback, 4)

    /**
     * Every branch casts the shared fields itself, so one field can hold a list, a WebView or a
     * work request depending on kind.
     */
    override fun run() {
        when (kind) {

            // Builds a media store write request for the given entries
            0 -> {
                // Kind 0: target is the bridge, extra the activity, callback the Result and
                // payload the raw entry list.
                val bridge = target as VaultBridge
                val context = bridge.appContext
                val activity = extra as Activity
                val result = callback as MethodChannel.Result
                val entries = payload as List<Map<String, Any>>?
                try {
                    // A null entry list or a null name throws IllegalStateException here, which
                    // the catch below turns into an error reply.
                    checkNotNull(entries) { "unavailable" }
                    val parsed = DocumentTreeFiles.parseEntries(entries)
                    val treeUri = name
                    checkNotNull(treeUri) { "unavailable" }
                    // Any exception while parsing or collecting URIs also falls through to the
                    // catch, so no write request is built from partial input.
                    val uris = DocumentTreeFiles.collectVerifiedUris(context, treeUri, parsed)
                    // MediaStore.createWriteRequest returns a PendingIntent that asks the user to
                    // grant write access to these URIs. It is handed to the main looper together
                    // with the result and the activity.
                    val intent = MediaStore.createWriteRequest(context.getContentResolver(), uris)
                    Handler(Looper.getMainLooper()).post(PendingWriteRequest(bridge, activity, result, intent, 1))
                } catch (e: Exception) {
                    // Failures are reported on the main looper as well, so the Result is
                    // answered exactly once on either path.
                    Handler(Looper.getMainLooper()).post(ResultError(result, 18))
                }
            }

            // Sends a datagram to a site-local IPv4 host and waits for the expected answer
            1 -> {
                // Kind 1: payload is a Context, name the peer address, target the request bytes,
                // extra the expected reply and callback the Result.
                val context = payload as Context
                val host = name
                val request = target as ByteArray?
                val expected = extra as ByteArray?
                var probe = false
                // Only a host made of digits and dots is accepted, and both byte arrays must be
                // exactly 88 bytes long. If any check fails, no packet is sent and false is
                // reported.
                if (host != null && Pattern.compile("[0-9.]+").matcher(host).matches() &&
                    request != null && request.size == 88 && expected != null && expected.size == 88
                ) {
                    try {
                        // A malformed literal such as "999.1.1" throws here and is caught below,
                        // which yields false.
                        val peer = InetAddress.getByName(host)
                        // Only a private IPv4 peer is probed: 10/8, 172.16/12 or 192.168/16.
                        if (peer is Inet4Address && peer.isSiteLocalAddress) {
                            val manager = context.getSystemService("connectivity") as ConnectivityManager
                            // A single 900 ms budget covers the whole scan. All networks and the
                            // receive loop share it, so a slow network leaves less time for the
                            // next.
                            val deadline = SystemClock.elapsedRealtime() + 900
                            for (network in manager.allNetworks) {
                                if (SystemClock.elapsedRealtime() >= deadline) break
                                val capabilities = manager.getNetworkCapabilities(network)
                                // not a VPN, and Wi-Fi or Ethernet transport
                                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                ) continue
                                // Networks without link properties are skipped.
                                val linkProperties = manager.getLinkProperties(network) ?: continue
                                // first own IPv4 address that lies in the peer's subnet
                                val local = linkProperties.linkAddresses.firstOrNull { linkAddress ->
                                    val address = linkAddress.address
                                    // Own addresses that are not IPv4, or that equal the peer,
                                    // cannot serve as the local end.
                                    if (address !is Inet4Address || address == peer) {
                                        false
                                    } else {
                                        val localBytes = address.address
                                        val peerBytes = peer.address
                                        (0 until linkAddress.prefixLength).all { bit ->
                                            val mask = 1 shl (7 - bit % 8)
                                            (localBytes[bit / 8].toInt() and mask) == (peerBytes[bit / 8].toInt() and mask)
                                        }
                                    }
                                } ?: continue
                                // The socket is created unbound so it can be tied to this network
                                // first and then bound to the matching local address on an
                                // ephemeral port.
                                val matched = DatagramSocket(null as SocketAddress?).use { socket ->
                                    network.bindSocket(socket)
                                    socket.bind(InetSocketAddress(local.address, 0))
                                    // The timeout is clamped to at least 1 because a soTimeout of
                                    // 0 means wait forever.
                                    socket.soTimeout = (deadline - SystemClock.elapsedRealtime()).toInt().coerceAtLeast(1)
                                    socket.send(DatagramPacket(request, request.size, peer, 51821))
                                    // The buffer is one byte larger than a valid reply. An
                                    // oversized datagram then shows length 89 and is rejected
                                    // instead of being cut to 88 and compared.
                                    val buffer = ByteArray(89)
                                    var answered = false
                                    while (true) {
                                        if (SystemClock.elapsedRealtime() >= deadline) break
                                        // The timeout is recomputed before every receive, so stray
                                        // packets cannot stretch the wait past the deadline.
                                        socket.soTimeout = (deadline - SystemClock.elapsedRealtime()).toInt().coerceAtLeast(1)
                                        val packet = DatagramPacket(buffer, 89)
                                        try {
                                            // A timeout ends this network's attempt. Other socket
                                            // errors escape to the outer catch and end the whole
                                            // probe.
                                            socket.receive(packet)
                                        } catch (e: SocketTimeoutException) {
                                            break
                                        }
                                        // Datagrams from another address or port, or of the wrong
                                        // length, are ignored and the loop keeps waiting.
                                        if (packet.address != peer || packet.port != 51821 || packet.length != 88) continue
                                        // MessageDigest.isEqual compares in time independent of
                                        // where the bytes differ. copyOf trims the buffer to the
                                        // received length.
                                        if (MessageDigest.isEqual(packet.data.copyOf(packet.length), expected)) {
                                            answered = true
                                            break
                                        }
                                    }
                                    // use closes the socket whether or not a reply matched.
                                    answered
                                }
                                // The first network that gets the expected reply ends the scan.
                                if (matched) {
                                    probe = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        probe = false
                    }
                }
                // Exactly one boolean reply is posted, including when validation failed before any
                // network was tried.
                MainActivityHolder.handler.post(ResultPost(callback as MethodChannel.Result, probe, 2))
            }

            // Initializes a Firebase app from the given options
            2 -> {
                // Kind 2: target holds the options, callback the initializer, extra the completion
                // source and payload the Context.
                val options = target as FirebaseConfig
                val initializer = callback as FirebaseAppInitializer
                @Suppress("UNCHECKED_CAST")
                val completion = extra as TaskCompletionSource<Any?>
                val context = payload as Context?
                try {
                    // Each failed check here ends in completion.setException with the given
                    // message.
                    checkNotNull(context) { "FlutterFirebaseCorePlugin is not attached to an engine" }
                    val apiKey = options.apiKey
                    Validate.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = options.appId
                    Validate.checkNotEmpty(appId, "ApplicationId must be set.")
                    // appId comes before apiKey in this constructor, and the seventh value is left
                    // null.
                    val firebaseOptions = FirebaseOptionsData(
                        appId,
                        apiKey,
                        options.databaseUrl,
                        options.trackingId,
                        options.messagingSenderId,
                        options.storageBucket,
                        null,
                        options.projectId
                    )
                    // Looper.prepare throws if this thread already has a looper, so a pool thread
                    // reused for a second run proceeds.
                    try {
                        Looper.prepare()
                    } catch (ignored: Exception) {
                        // Looper was already prepared
                    }
                    val appName = name
                    val authDomain = options.authDomain
                    if (authDomain != null) {
                        // The auth domain is stored under the app name before the app is looked
                        // up. Without one, nothing is stored.
                        FlutterFirebasePlugin.customAuthDomain.put(appName, authDomain)
                    }
                    val firebaseApp = FirebaseAppLookup.lookupApp(firebaseOptions, context, appName)
                    val initCompletion = TaskCompletionSource<Any?>()
                    // Initialization runs on the plugin's cached pool and completes initCompletion.
                    FlutterFirebasePlugin.cachedThreadPool.execute(
                        AppInitRunnable(firebaseApp, initCompletion, initializer, 9)
                    )
                    val task = initCompletion.task
                    // Tasks.await blocks this thread until that task finishes and throws on the
                    // main thread. A failed task surfaces as an exception that goes to
                    // setException.
                    completion.setResult(Tasks.await(task))
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // Forwards WebViewClient.onReceivedLoginRequest to Dart
            3 -> {
                // Kind 3: payload is the client host, target the WebView, name the realm, extra
                // the nullable account and callback the args string.
                val reply = ReplyHolder(14)
                val client = payload as WebViewClientHost
                val api = client.api
                val view = target as WebView
                val realm = name as String
                val account = extra as String?
                val args = callback as String
                val binding = api.binding
                val pigeonVar_instanceManager = binding.instanceManager
                // A client not registered in the instance manager cannot be referenced on the Dart
                // side, so only an error is reported and nothing is sent.
                if (!pigeonVar_instanceManager.containsInstance(client)) {
                    PigeonErrors.report("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = binding.getMessageCodec()
                    val messenger = binding.binaryMessenger
                    val pigeonVar_channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest"
                    // The Dart side reads the arguments by position: client, view, realm, account,
                    // args.
                    PigeonMessageChannel(
                        messenger,
                        pigeonVar_channelName,
                        codec,
                        null
                    ).send(
                        ArgsBuilder.build(client, view, realm, account, args),
                        ReplyCallback(reply, 23)
                    )
                }
            }

            // Forwards WebViewClient.onReceivedHttpAuthRequest to Dart
            4 -> {
                // Kind 4 mirrors kind 3, but sends the HttpAuthHandler, host and realm and expects
                // no reply value.
                val reply = ReplyHolder(14)
                val client = payload as WebViewClientHost
                val api = client.api
                val view = target as WebView
                val credentials = extra as HttpAuthHandler
                val host = name as String
                val realm = callback as String
                val binding = api.binding
                val pigeonVar_instanceManager = binding.instanceManager
                // An unregistered client again produces only the missing-instance error.
                if (!pigeonVar_instanceManager.containsInstance(client)) {
                    PigeonErrors.report("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = binding.getMessageCodec()
                    val messenger = binding.binaryMessenger
                    val pigeonVar_channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest"
                    PigeonMessageChannel(
                        messenger,
                        pigeonVar_channelName,
                        codec,
                        null
                    ).send(
                        ArgsBuilder.build(client, view, credentials, host, realm),
                        VoidReplyCallback(reply, 0)
                    )
                }
            }

            // Updates the uniquely named periodic work, or enqueues it anew
            else -> {
                // Every kind outside 0 to 4 ends up here: payload is the WorkContext, target the
                // Completer, extra the fallback body and callback the WorkRequest.
                val context = payload as WorkContext
                val completer = target as Completer
                val body = extra as () -> Unit
                val operation = callback as WorkRequest
                val database = context.workDatabase
                val workSpecDao = database.workSpecDao()
                val workSpecs = workSpecDao.getWorkSpecsByName(name)
                // More than one spec under the name means a chain, which cannot be updated in
                // place.
                if (workSpecs.size > 1) {
                    completer.set(WorkResult.Failure(UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.")))
                } else {
                    val current = CollectionUtils.firstOrNull(workSpecs) as WorkSpecIdAndState?
                    if (current == null) {
                        // When no work carries the name, the fallback body runs and the Completer
                        // is left to it.
                        body.invoke()
                    } else {
                        val id = current.id
                        val workSpec = workSpecDao.getWorkSpec(id)
                        // The name still lists an id whose spec is gone.
                        if (workSpec == null) {
                            completer.set(WorkResult.Failure(IllegalStateException(StringUtils.join("WorkSpec with ", id, ", that matches a name \"", name, "\", wasn't found"))))
                        } else if (!workSpec.isPeriodic()) {
                            completer.set(WorkResult.Failure(UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.")))
                        } else if (current.state === WorkState.CANCELLED) {
                            workSpecDao.delete(id)
                            body.invoke()
                        } else {
                            // The new spec is built from the request's spec but keeps the current
                            // id, so the existing entry is replaced rather than duplicated.
                            val inProgressWorkSpec = WorkSpec.create(operation.workSpec, current.id, null, null, null, 0, 0L, 0, 0, 0L, 0, 8388606)
                            try {
                                val processor = context.processor
                                val configuration = context.configuration
                                val schedulers = context.schedulers
                                // Any Throwable from enqueuing, not just an Exception, becomes a
                                // Failure, so the Completer is always set.
                                WorkSpecEnqueuer.enqueue(processor, database, configuration, schedulers, inProgressWorkSpec, operation.tags)
                                completer.set(WorkResult.Success)
                            } catch (th: Throwable) {
                                completer.set(WorkResult.Failure(th))
                            }
                        }
                    }
                }
            }
        }
    }
}
