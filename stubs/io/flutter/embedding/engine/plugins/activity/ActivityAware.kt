/*
 * Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding
 * (io.flutter.embedding.engine.plugins.activity): a plugin's view of the activity it is attached
 * to, and the listeners it adds for activity results and permission answers.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    internal val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    internal val permissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners += listener
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners += listener
    }
}
