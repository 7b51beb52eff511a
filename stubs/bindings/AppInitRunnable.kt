/*
 * Stand-in for the Firebase core plugin's app initialization step (bindings.AppInitRunnable):
 * completes [completion] with the initializer's reply map for [app], or with the failure.
 */
package bindings

import com.google.android.gms.tasks.TaskCompletionSource
import firebase.FirebaseApp
import initialization.FirebaseAppInitializer

class AppInitRunnable(
    private val app: FirebaseApp,
    private val completion: TaskCompletionSource<Any?>,
    private val initializer: FirebaseAppInitializer,
    private val kind: Int,
) : Runnable {
    override fun run() {
        try {
            completion.setResult(initializer.appToMap(app))
        } catch (e: Exception) {
            completion.setException(e)
        }
    }
}
