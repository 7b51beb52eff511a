/*
 * A main-thread step of the boot start; kind 0 is the pending start's timeout: when the boot
 * engine's Dart has not reported the resume over in time, the held broadcast is finished anyway.
 */
package app.vpn.bridge

class BridgeRunnable(val kind: Int) : Runnable {
    override fun run() {
        PendingVpnStarter.cancelPending()
    }
}
