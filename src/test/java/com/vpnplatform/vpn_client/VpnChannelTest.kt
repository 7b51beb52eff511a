/*
 * Drives the app's vpn method channel through the Flutter engine of a Robolectric MainActivity,
 * and drives the boot receiver through the application. Before each test, the process-wide
 * VpnState and PendingVpnStarter fields and the cached "main" engine are reset and a fresh
 * activity is set up. As a result, no tunnel, pending permission or boot engine carries over from
 * one test to the next. ShadowVpnService.setPrepareResult(null) means consent has already been
 * given; until a test calls it, a permission request opens a consent screen. The tests cover the
 * tunnel lifecycle, the permission flow, the auto-connect extra, the underlying MTU, probe and
 * IPv6 source checks, and how long a boot broadcast is held.
 */
package com.vpnplatform.vpn_client

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import app.vpn.bridge.PendingVpnStarter
import app.vpn.bridge.VpnState
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private val vpn = "com.vpnplatform.vpn_client/vpn"
    /**
     * A complete config with one interface and one peer whose endpoint is on loopback; a config
     * holding only a PrivateKey is rejected.
     */
    private val config = "[Interface]\nPrivateKey = 5Jjfh2xoaRnZ5zs/h9h/o035P/r6SfXMjZFDFCBz0WQ=\nAddress = 10.8.0.2/32\n\n" +
        "[Peer]\nPublicKey = Mpx3k+dXi3VE7xP9mO93KP4SJJ6k/gl+w3sFlnoWhi8=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"
    private lateinit var activity: MainActivity

    @Before
    fun freshProcess() {
        // The vpn channel's state lives as long as the process; each test is a new one.
        VpnState.registry = null
        PendingVpnStarter.started = false
        PendingVpnStarter.pendingResult = null
        // Cleared so the boot tests can see whether the receiver put an engine there.
        FlutterEngineCache.getInstance().put("main", null)
        // setup() takes the activity through its whole start, so its Flutter engine is ready for
        // calls.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Sends a method call on the vpn channel; the tests read code, message, value or done from the
     * reply.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = activity.flutterEngine!!.call(vpn, method, *args)

    @Test
    fun tunnelNeedsAConfigThenGoesUpBlocksAndDown() {
        // Without a config argument applyConfig fails, and connect before any config names
        // applyConfig in its error message.
        assertEquals("vpn_error", call("applyConfig", "tunnelName" to "home").code)
        assertTrue(call("connect", "tunnelName" to "home").message!!.contains("applyConfig"))
        // A config holding only a PrivateKey gets a message starting with "Invalid config".
        assertTrue(call("applyConfig", "tunnelName" to "home", "config" to "[Interface]\nPrivateKey = x\n").message!!.startsWith("Invalid config"))
        // No error code means the call succeeded.
        assertNull(call("applyConfig", "tunnelName" to "home", "config" to config).code)
        // prepare now returns null, so connect goes ahead without a consent screen.
        ShadowVpnService.setPrepareResult(null)

        assertEquals("up", call("connect", "tunnelName" to "home").value)
        assertEquals("up", call("getStatus", "tunnelName" to "home").value)
        // Right after connect, both transfer counters and the latest handshake are 0.
        assertEquals(mapOf("rx_bytes" to 0L, "tx_bytes" to 0L), call("getTransferStats", "tunnelName" to "home").value)
        assertEquals(0L, call("getLatestHandshake", "tunnelName" to "home").value)
        // getStatus without a tunnelName is an error.
        assertEquals("vpn_error", call("getStatus").code)

        // block answers down and records the tunnel in needUpAfterQuiesce; the next connect
        // empties that set.
        assertEquals("down", call("block", "tunnelName" to "home").value)
        assertEquals(setOf("home"), VpnState.registry!!.needUpAfterQuiesce)
        assertEquals("up", call("connect", "tunnelName" to "home").value)
        assertTrue(VpnState.registry!!.needUpAfterQuiesce.isEmpty())
        assertEquals("down", call("disconnect", "tunnelName" to "home").value)
        assertEquals("down", call("getStatus", "tunnelName" to "home").value)
    }

    @Test
    fun permissionIsAskedOnceAndAnsweredFromTheConsentScreen() {
        val first = Reply()
        // Sent straight through the dart executor, so its reply stays open while the second
        // request arrives; that second request gets permission_in_progress.
        activity.flutterEngine!!.dartExecutor.send(vpn, MethodCall("requestPermissionsIfNeeded", null), first)
        assertEquals("permission_in_progress", call("requestPermissionsIfNeeded").code)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The consent screen is started for result with request code 1401, and the first request
        // is still unanswered.
        assertEquals(1401, consent.requestCode)
        assertFalse(first.done)

        // Cancelling the consent screen answers the waiting request with false.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, first.value)
        ShadowVpnService.setPrepareResult(null)
        // With consent already given, the request answers true and opens no screen.
        assertEquals(true, call("requestPermissionsIfNeeded").value)
    }

    @Test
    fun autoConnectExtraAndVpnSettings() {
        assertEquals(false, call("wasLaunchedForAutoConnect").value)
        // A new activity launched with auto_connect set to true reports true; the first one,
        // launched without the extra, reported false.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("auto_connect", true)).setup().get()
        assertEquals(true, call("wasLaunchedForAutoConnect").value)
        // openVpnSettings completes and starts the system VPN settings screen from the
        // application.
        assertTrue(call("openVpnSettings").done)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun underlyingMtuComesFromTheUsableActiveNetwork() {
        // The active network has no capabilities set yet, so no MTU is reported.
        assertNull(call("getUnderlyingMtu").value)
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(manager).setLinkProperties(manager.activeNetwork, LinkProperties().apply { setMtu(1420) })
        assertNull(call("getUnderlyingMtu").value) // not validated, so not usable
        // Once NOT_VPN, INTERNET and VALIDATED are all present, the 1420 MTU from the network's
        // link properties comes back.
        listOf(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        assertEquals(1420, call("getUnderlyingMtu").value)
    }

    @Test
    fun localExitProbeRefusesWhatItMustNotSendTo() {
        // An 88-byte zero request and expected reply; both hosts, an address outside the local
        // ranges and a name, get false.
        val full = ByteArray(88)
        assertEquals(false, call("probeLocalExit", "host" to "203.0.113.7", "request" to full, "expected" to full).value)
        assertEquals(false, call("probeLocalExit", "host" to "router.lan", "request" to full, "expected" to full).value)
    }

    @Test
    fun ipv6SourceOnLoopback() {
        // The IPv6 loopback target gives the loopback source in full, uncompressed form; an IPv4
        // target, or no target at all, gives null.
        assertEquals("0:0:0:0:0:0:0:1", call("ipv6SourceFor", "target" to "::1", "port" to 51820).value)
        assertNull(call("ipv6SourceFor", "target" to "127.0.0.1", "port" to 51820).value)
        assertNull(call("ipv6SourceFor", "port" to 51820).value)
    }

    /**
     * Sends BOOT_COMPLETED and idles the main looper so BootReceiver runs. It then returns the
     * receiver's original pending result, whose future is done once the receiver finishes the
     * broadcast.
     */
    private fun bootBroadcast(): BroadcastReceiver.PendingResult {
        activity.application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(activity.application).registeredReceivers.single { it.broadcastReceiver is BootReceiver }
        return shadowOf(receiver.broadcastReceiver).originalPendingResult
    }

    @Test
    fun bootWithoutConsentFinishesAtOnce() {
        // prepare still asks for consent here, so the receiver finishes at once and caches no
        // engine.
        assertTrue(shadowOf(bootBroadcast()).future.isDone)
        assertNull(FlutterEngineCache.getInstance().get("main"))
    }

    @Test
    fun bootWithConsentHoldsTheBroadcastUntilTheResumeIsOver() {
        ShadowVpnService.setPrepareResult(null)
        val held = bootBroadcast()
        // With consent given, the broadcast stays open and an engine is cached as "main"; that
        // engine was not launched for auto-connect.
        assertFalse(shadowOf(held).future.isDone)
        val engine = FlutterEngineCache.getInstance().get("main")!!
        assertEquals(false, engine.call(vpn, "wasLaunchedForAutoConnect").value)

        // The boot_resume channel's complete call succeeds and finishes the held broadcast.
        assertNull(engine.call("com.vpnplatform.vpn_client/boot_resume", "complete").code)
        assertTrue(shadowOf(held).future.isDone)
        // A second boot broadcast of the process is finished at once.
        assertTrue(shadowOf(bootBroadcast()).future.isDone)
    }

    @Test
    fun heldBootBroadcastFinishesAtTheTimeout() {
        ShadowVpnService.setPrepareResult(null)
        val held = bootBroadcast()
        // The broadcast is still held after 8 seconds and finished after 9, so the time limit
        // falls within that last second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertFalse(shadowOf(held).future.isDone)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(held).future.isDone)
    }
}
