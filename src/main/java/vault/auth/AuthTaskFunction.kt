/*
 * Dispatches a one-argument call on an integer selector. Some branches cast the argument and
 * target and return a value, some pass a failure event to a notifier's executor, and the last two
 * build an auth request for the user in the argument and return its Task. The casts are unchecked,
 * so a wrong target or argument for the chosen kind throws ClassCastException. Kinds 0, 2 and 3
 * return Unit, and any kind other than 0 to 5 takes the final branch.
 */
package vault.auth

import account.AuthCallback
import account.FlaggedRecord
import account.ProfileDraft
import account.QuadRecord
import android.net.Uri
import com.google.android.gms.internal.firebase_auth_api.N_2
import com.google.android.gms.internal.firebase_auth_api.U_2
import com.google.android.gms.internal.firebase_auth_api.p_2
import com.google.android.gms.internal.firebase_auth_api.u_2
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import core.AsyncResult
import event.FailureEvent
import java.util.zip.ZipFile
import notifier.NotifyTask
import notifier.TaskNotifier
import registry.AppRegistry
import sync.SyncNotifier
import sync.SyncTask
import user.UserRequest

/**
 * Single-argument callback whose behaviour is selected by [kind]; [target] holds
 * the object the selected branch works on.
 */
class AuthTaskFunction(
    val target: Any,
    val kind: Int
) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val result = (arg as AsyncResult)
                (target as (Any?) -> Any?)(ResultValue(result.value))
                Unit
            }
            // Prints a placeholder when the element is the collection itself, which avoids endless
            // recursion; a null arg gives "null".
            1 -> if (arg === target) "(this Collection)" else arg.toString()
            2 -> {
                val result = (arg as FailureEvent)
                (target as TaskNotifier).executor().execute(NotifyTask(target, result, 1))
                Unit
            }
            3 -> {
                val result = (arg as FailureEvent)
                (target as SyncNotifier).executor().execute(SyncTask(target, result, 0))
                Unit
            }
            // Looks up the bundled native library for the given ABI.
            4 -> (target as ZipFile).getEntry("lib/${arg as String}/libvault_core.so")
            5 -> {
                // Applies the drafted profile change to the given user.
                val user = arg as UserRequest
                val request = (target as ProfileDraft)
                val draft = FlaggedRecord(
                    request.name as String?,
                    (request.photo as Uri?)?.toString(),
                    request.primaryFlag,
                    request.secondaryFlag,
                )
                val firebaseAuth = FirebaseAuth.getInstance(AppRegistry.forApp(user.appName))
                val exception = AuthCallback(firebaseAuth, 0)
                val obj = firebaseAuth.e
                val client: N_2 = p_2(draft)
                client.e(firebaseAuth.a)
                client.d = user
                client.e = exception
                client.f = exception
                // The Task is returned without waiting, so callers must attach listeners to learn
                // the outcome.
                val task: Task<*> = obj.v(client)
                task
            }
            else -> {
                // Replaces the user's phone number using a copy of the stored credential.
                val user = arg as UserRequest
                val firebaseAuth = FirebaseAuth.getInstance(AppRegistry.forApp(user.appName))
                val request = (target as QuadRecord).clone() as QuadRecord
                val exception = AuthCallback(firebaseAuth, 0)
                val obj = firebaseAuth.e
                U_2.a()
                val client: N_2 = u_2(request, 1)
                client.e(firebaseAuth.a)
                client.d = user
                client.e = exception
                client.f = exception
                val task: Task<*> = obj.v(client)
                task
            }
        }
    }
}
