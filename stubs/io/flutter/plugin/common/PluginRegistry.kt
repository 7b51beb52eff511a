/*
 * Stand-in for the Flutter embedding's PluginRegistry listener types (io.flutter.plugin.common).
 */
package io.flutter.plugin.common

import android.content.Intent

/**
 * Unlike Flutter's PluginRegistry, this holds only these two listener interfaces.
 */
interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
