/*
 * Stand-in for the Firebase core Flutter plugin's shared state (FlutterFirebasePlugin): custom auth
 * domains by app name, and the cached thread pool that plugin work runs on (daemon threads).
 */
package io.flutter.plugins.firebase.core

import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object FlutterFirebasePlugin {
    @JvmField
    val customAuthDomain: MutableMap<String?, String> = Collections.synchronizedMap(HashMap())

    @JvmField
    val cachedThreadPool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
}
