/*
 * The start command. Android is played by Robolectric (the host): it launches MainActivity, whose
 * Flutter engine (the stand-in) gets the app's channels. This file then plays the Dart side: it
 * reads one method call a line from the calls file named on the command line, sends each to the
 * handler registered on that channel, and prints each reply. README describes the file's format.
 */
package start

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.vpnplatform.vpn_client.MainActivity
import device.DeviceParts
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val calls = args.firstOrNull() ?: run {
        System.err.println("usage: AppStart <calls file>")
        exitProcess(2)
    }
    System.setProperty("app.calls", File(calls).absolutePath)
    val outcome = JUnitCore().run(AppStart::class.java)
    outcome.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (outcome.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val pending = LinkedHashMap<Int, String>()
    private var notificationsShown = ""
    private val services = HashMap<String, ServiceController<out Service>>()
    /** The value of the last successful reply, for `${reply}` and `${reply.KEY}`. */
    private var lastReply: Any? = null
    /** What VpnService.prepare answers while the app lacks the VPN consent: Android's consent screen. */
    private val vpnConsent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
    /** Broadcasts whose receiver went async, until they finish. */
    private val held = HashMap<BroadcastReceiver.PendingResult, String>()

    @Test
    fun run() {
        ShadowVpnService.setPrepareResult(vpnConsent)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var engine: FlutterEngine = activity.flutterEngine!!
        // The device's shared storage, keystore and media store, over a folder of this run's own.
        val storage = File(activity.filesDir.parentFile, "storage")
        DeviceParts.install(activity, storage)
        File(System.getProperty("app.calls")!!).readLines().forEachIndexed { index, raw ->
            val line = raw.trim().replace("\${cache}", activity.cacheDir.path).replace("\${files}", activity.filesDir.path)
                .replace("\${storage}", storage.path)
                .replace(Regex("\\$\\{reply(?:\\.(\\w+))?\\}")) { m -> m.groups[1]?.let { "${(lastReply as? Map<*, *>)?.get(it.value)}" } ?: (lastReply as? ByteArray)?.let(::show) ?: "$lastReply" }
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val number = index + 1
            val words = line.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "@idle" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(words[1].toLong()))
                "@result" -> answerActivity(activity, line.split(Regex("\\s+")).drop(1))
                "@allow" -> allow(activity, words[1])
                "@file" -> File(storage, words[1]).apply { parentFile!!.mkdirs() }.writeText(words.getOrNull(2) ?: "")
                "@deny" -> if (words[1] == "vpn") ShadowVpnService.setPrepareResult(vpnConsent) else println("@deny: nothing to deny called ${words[1]}")
                "@broadcast" -> broadcast(activity, words[1])
                "@mtu" -> mtu(activity, words[1].toInt())
                "@engine" -> engine = (if (words[1] == "boot") FlutterEngineCache.getInstance().get("main") else activity.flutterEngine)
                    ?: engine.also { println("@engine: no ${words[1]} engine runs") }
                else -> call(engine, number, words[0], words.getOrNull(1) ?: "", words.getOrNull(2))
            }
            settle()
            startedActivities(activity)
            runServices(activity)
            held.entries.removeIf { (result, action) -> shadowOf(result).future.isDone.also { if (it) println("   broadcast $action finished") } }
        }
        pending.values.forEach { println("$it -> no reply") }
    }

    /** Sends one method call and prints its reply, now or when it comes. */
    private fun call(engine: FlutterEngine, number: Int, channel: String, method: String, json: String?) {
        val label = "[$number] $channel $method"
        val arguments = json?.let { convert(JSONTokener(it).nextValue()) }
        pending[number] = label
        engine.dartExecutor.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                lastReply = result
                reply(number, "$label -> ${show(result)}")
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply(number, "$label -> error $errorCode: $errorMessage")
            override fun notImplemented() = reply(number, "$label -> not implemented")
        })
    }

    private fun reply(number: Int, text: String) = synchronized(pending) {
        println(if (pending.remove(number) != null) text else "$text (a second reply)")
    }

    /** Runs the main looper until the replies stop coming, for a few seconds at most. */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 3000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (synchronized(pending) { pending.isEmpty() }) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
    }

    /** Answers the activity that a job started for a result: `@result ok|cancel|CODE [uri [r|w|rw]]`. */
    private fun answerActivity(activity: Activity, words: List<String>) {
        val code = when (words.firstOrNull()) {
            "ok" -> Activity.RESULT_OK
            "cancel", null -> Activity.RESULT_CANCELED
            else -> words[0].toInt()
        }
        val data = words.getOrNull(1)?.let { uri ->
            val flags = words.getOrNull(2) ?: ""
            Intent().setData(Uri.parse(uri)).addFlags(
                (if ('r' in flags) Intent.FLAG_GRANT_READ_URI_PERMISSION else 0) or
                    (if ('w' in flags) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0),
            )
        }
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        val requestCode = started?.requestCode ?: shadow.lastIntentSenderRequest?.requestCode
        if (requestCode == null) {
            println("@result: no activity was started for a result")
            return
        }
        println("@result: answering request $requestCode with $code")
        // Okaying the VPN consent screen gives the app the consent, as Android does.
        if (requestCode == MainActivity.requestCode && code == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadow.callOnActivityResult(requestCode, code, data)
    }

    /** Gives the app what the user would grant in the system settings: `@allow installs`. */
    private fun allow(activity: Activity, what: String) {
        when (what) {
            "installs" -> shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            "vpn" -> ShadowVpnService.setPrepareResult(null)
            else -> println("@allow: nothing to allow called $what")
        }
    }

    /** Sends a broadcast as Android would (`@broadcast ACTION`) and notes the receivers that hold it. */
    private fun broadcast(activity: Activity, action: String) {
        val intent = Intent(action)
        val err = System.err
        System.setErr(PrintStream(OutputStream.nullOutputStream())) // Robolectric notes each delivery there
        try {
            activity.application.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            System.setErr(err)
        }
        println("   broadcast $action")
        shadowOf(activity.application).registeredReceivers.filter { it.intentFilter.hasAction(action) }.forEach {
            shadowOf(it.broadcastReceiver).originalPendingResult?.let { result -> held[result] = action }
        }
    }

    /** The device's active network is a validated Wi-Fi network whose link has this MTU: `@mtu N`. */
    private fun mtu(activity: Activity, mtu: Int) {
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        connectivity.setNetworkCapabilities(network, capabilities)
        connectivity.setLinkProperties(network, LinkProperties().apply { setMtu(mtu) })
    }

    /** Runs the services the app started or stopped, as Android would, and prints what they show. */
    private fun runServices(activity: Activity) {
        val app = shadowOf(activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, 0)
            println("   service ${intent.component!!.shortClassName} ${intent.action}")
        }
        while (true) {
            val name = app.nextStoppedService?.component?.className ?: break
            services.remove(name)?.destroy()?.let { println("   service $name stopped") }
        }
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        val shown = shadowOf(notifications).allNotifications
            .joinToString("") { "   notification: ${shadowOf(it).contentTitle} / ${shadowOf(it).contentText}\n" }
        if (shown != notificationsShown) print(shown)
        notificationsShown = shown
    }

    private fun startedActivities(activity: Activity) {
        val shadow = shadowOf(activity.application)
        while (true) {
            val intent = shadow.nextStartedActivity ?: return
            println("   started activity: ${intent.action ?: intent.component?.className} ${intent.data ?: ""}".trimEnd())
        }
    }

    /** JSON to the values the Dart codec hands over; {"@bytes": base64} is a byte array. */
    private fun convert(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> if (value.length() == 1 && value.has("@bytes")) {
            Base64.decode(value.getString("@bytes"), Base64.NO_WRAP)
        } else {
            value.keys().asSequence().associateWith { convert(value.get(it)) }
        }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        else -> value
    }

    private fun show(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is ByteArray -> "{\"@bytes\":\"${Base64.encodeToString(value, Base64.NO_WRAP)}\"}"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${JSONObject.quote(it.key.toString())}: ${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }
}
