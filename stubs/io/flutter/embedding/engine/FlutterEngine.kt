/*
 * Stand-in for the Flutter embedding's FlutterEngine and FlutterEngineCache
 * (io.flutter.embedding.engine): an engine holds its DartExecutor and its plugins, attaches the
 * plugins to the engine and to an activity, forwards activity results and permission answers to
 * their listeners, and detaches them when destroyed.
 */
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.util.concurrent.ConcurrentHashMap

/**
 * Unlike the real engine, this one registers no generated plugins and ignores dartVmArgs.
 */
class FlutterEngine(context: Context, dartVmArgs: Array<String>?) {
    private val applicationContext: Context = context.applicationContext
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    fun destroy() = plugins.removeAll()

    inner class Plugins {
        private val attached = LinkedHashMap<Class<*>, FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null
        private val pluginBinding by lazy {
            FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor.binaryMessenger)
        }

        fun add(plugin: FlutterPlugin) {
            if (attached.containsKey(plugin.javaClass)) return
            attached[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(pluginBinding)
            val binding = activityBinding
            if (binding != null && plugin is ActivityAware) plugin.onAttachedToActivity(binding)
        }

        // The real engine detaches plugins from a previous activity first; here a second call only
        // swaps the binding.
        fun attachToActivity(activity: Activity) {
            val binding = ActivityPluginBinding(activity)
            activityBinding = binding
            attached.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        fun detachFromActivity() {
            if (activityBinding == null) return
            activityBinding = null
            attached.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }

        // Here any stops at the first listener that returns true, while the real binding calls
        // every listener; the same holds for permission answers below.
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            activityBinding?.activityResultListeners?.toList()
                ?.any { it.onActivityResult(requestCode, resultCode, data) } ?: false

        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
            activityBinding?.permissionsResultListeners?.toList()
                ?.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) } ?: false

        fun removeAll() {
            detachFromActivity()
            attached.values.forEach { it.onDetachedFromEngine(pluginBinding) }
            attached.clear()
        }
    }
}

class FlutterEngineCache private constructor() {
    private val engines = ConcurrentHashMap<String, FlutterEngine>()

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic fun getInstance() = instance
    }
}
