/*
 * Wraps one of many small deferred actions as a Runnable selected by an integer kind, with target
 * and argument as untyped inputs. run switches on kind, casts both inputs to the types that branch
 * expects and performs one step. The steps include completing Flutter method-channel results,
 * forwarding credential results and errors to callbacks, posting webview messages over a Pigeon
 * channel, and updating work, queue and tracker state. Whoever creates it must pair each kind with
 * matching target and argument types.
 */
package app.runner

import android.content.Intent

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.work.impl.workers.ConstraintTrackingWorker

import arrays.ArrayUtils

import channels.IntentHandler

import com.google.android.gms.tasks.TaskCompletionSource

import common.RetryResult

import concurrent.AsyncResult

import credentialerrors.CredentialError
import credentialerrors.CredentialStateError

import credentials.CredentialCallback
import credentials.CredentialResult

import errors.ErrorFactory

import execution.ExecutionRegistry
import execution.GroupSession
import execution.WorkToken

import futures.Cancellation
import futures.SettableTask

import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.Callable

import kotlin.jvm.internal.Ref

import listeners.ValueListener

import messaging.Messenger
import io.flutter.plugin.common.MethodChannel

import model.PigeonMessageChannel
import model.WorkKey

import picker.ResultForwarder

import queue.EntryState
import queue.Participant
import queue.QueueEntry
import queue.QueueManager

import scheduling.StopScheduler

import signin.SignInController
import signup.SignUpController

import staging.StagedCandidate

import trackers.StateTracker

import util.ByteUtils

import vault.bridge.VaultBridge

import webview.InstanceManager
import webview.JavaScriptChannel
import webview.PostMessageCallback
import webview.VoidReplyCallback

import workers.WorkerWrapper

class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {
    /**
     * Each branch casts its inputs unchecked, so a kind paired with the wrong types fails with
     * ClassCastException only when run, not at construction.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val views = (target as PlatformViewHost).platformViews
                (argument as StagedCandidate).accept(views)
            }
            1 -> {
                (target as IntentHandler).handle(argument as Intent)
            }
            2 -> {
                // Runs the Callable and completes the task with its return value, or with the
                // thrown Exception. An Error is not caught and escapes run.
                val callback = argument as TaskCompletionSource<Any?>
                val owner = target as Callable<*>
                try {
                    callback.setResult(owner.call())
                } catch (e1: Exception) {
                    callback.setException(e1)
                }
            }
            3 -> {
                val callback = PostMessageCallback(0)
                val owner = target as JavaScriptChannel
                val api = owner.api
                val message = argument as String
                val registrar = api.registrar
                val instances = registrar.instanceManager as InstanceManager
                // If the channel object is not registered, the reply fails locally with
                // missing-instance-error and nothing is sent.
                if (!instances.containsInstance(owner)) {
                     callback(Result.failure(ErrorFactory.create(
                         "missing-instance-error",
                         "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                         ""
                     )))
                } else {
                    val codec = registrar.codec()
                    val channel = PigeonMessageChannel(
                        registrar.binaryMessenger as Messenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null
                    )
                    // Sends the channel object and the message as a two-element list, and the
                    // reply is routed back to the callback.
                    channel.send(
                        ArrayUtils.asList(owner, message),
                        VoidReplyCallback(callback, 8)
                    )
                }
            }
            4 -> {
                // Kinds 4 and 5 delegate to static reporters on the Play Services credential
                // provider, passing the callback and the failure.
                CredentialProviderPlayServicesImpl.reportClearStateFailure(
                    target as CredentialCallback,
                    argument as Exception
                )
            }
            5 -> {
                CredentialProviderPlayServicesImpl.reportError(
                    target as CredentialCallback,
                    argument as Ref.ObjectRef<*>
                )
            }
            6 -> {
                val owner = target as ExecutionRegistry
                val key = argument as WorkKey
                // The registry lock is held while iterating, and each listener receives the key
                // with false.
                synchronized(owner.lock) {
                    for (listener in owner.listeners) {
                        listener.onExecuted(key, false)
                    }
                }
            }
            7 -> {
                val owner = target as GroupSession
                val future = argument as SettableTask
                // Only a Cancellation in the session's future cancels the given task, with
                // interruption allowed. Otherwise the task is left untouched.
                val action = owner.future.value
                if (action is Cancellation) {
                    future.cancel(true)
                }
            }
            8 -> {
                (target as CredentialCallback).onError(argument)
            }
            9 -> {
                (target as CredentialCallback).onResult(argument as CredentialResult)
            }
            10 -> {
                val owner = target as StopScheduler
                val token = argument as WorkToken
                owner.launcher.stopWork(token, 3)
            }
            // Kinds 11, 22 and 25 behave the same way: they complete the Flutter result
            // successfully with the argument.
            11 -> {
                (target as MethodChannel.Result).success(argument)
            }
            // Kinds 12 to 14 and 17 to 20 report to the controller's callback. Kinds 14 and 18
            // first unwrap the error from a Ref.ObjectRef.
            12 -> {
                (target as SignInController).callback().onError(argument as CredentialError)
            }
            13 -> {
                (target as SignInController).callback().onResult(argument as CredentialResult)
            }
            14 -> {
                (target as SignInController).callback().onError((argument as Ref.ObjectRef<*>).element)
            }
            15 -> {
                val owner = target as QueueEntry
                val next = argument as EntryState
                // Order matters here. The new state's start action runs before current is
                // replaced, and the change action runs only afterwards, so it sees the new state.
                next.startAction.run()
                owner.current = next
                owner.changeAction.run()
            }
            16 -> {
                val owner = target as QueueManager
                val entry = argument as QueueEntry
                synchronized(owner) {
                    // The snapshot of the active set is taken before this entry joins it. As a
                    // result, the loop below refreshes only the previously active entries, and
                    // this entry is refreshed once.
                    val set = HashSet(owner.active)
                    owner.pending.remove(entry)
                    owner.active.add(entry)

                    val handle = entry.current?.handle
                    // A missing handle or an inactive participant drops the entry's key from
                    // byKey, but only when that key is non-null.
                    if (handle == null || !(handle.target as Participant).isActive()) {
                        if (entry.current?.key() != null) {
                            owner.byKey.remove(entry.current?.key())
                        }
                    }
                    owner.refresh(entry)
                    for (other in set) {
                        owner.refresh(other)
                    }
                }
            }
            17 -> {
                (target as SignUpController).callback().onError(argument as CredentialError)
            }
            18 -> {
                (target as SignUpController).callback().onError((argument as Ref.ObjectRef<*>).element)
            }
            19 -> {
                (target as SignUpController).callback().onResult(argument as CredentialResult)
            }
            20 -> {
                (target as SignUpController).callback().onError(argument as CredentialStateError)
            }
            21 -> {
                val owner = target as VaultBridge
                val current = owner.recoveryCopySession
                val callback = argument as MethodChannel.Result
                // Acts only if this callback is still the pending session. If another selection
                // has replaced or finished it, the timeout does nothing.
                if (current === callback) {
                    val data = owner.recoveryCopyPayload
                    if (data != null) {
                        // The payload bytes are wiped before the reference is cleared, and then
                        // the caller receives recovery_file_timeout.
                        ByteUtils.wipe(data)
                    }
                    owner.recoveryCopyPayload = null
                    owner.recoveryCopySession = null
                    callback.error("recovery_file_timeout", "Recovery file selection timed out.", null)
                }
            }
            22 -> {
                (target as MethodChannel.Result).success(argument)
            }
            23 -> {
                // The exception's message, which may be null, becomes the error text under code
                // vault_mediastore_error.
                val message = (argument as Exception).message
                (target as MethodChannel.Result).error("vault_mediastore_error", message, null)
            }
            24 -> {
                val listenersList = target as List<ValueListener>
                val owner = argument as StateTracker
                for (listener in listenersList) {
                     // currentState is read on each iteration, so a change made by one listener is
                     // seen by the next.
                     listener.onChanged(owner.currentState)
                }
            }
            25 -> {
                (target as MethodChannel.Result).success(argument)
            }
            26 -> {
                (target as MethodChannel.Result).error("vpn_error", argument as String, null)
            }
            27 -> {
                val owner = target as WorkerWrapper
                val future = argument as SettableTask
                val action = owner.future.value
                // The wrapper's future is checked before starting the worker. A Cancellation
                // cancels the given task and the worker never starts; otherwise the task follows
                // the future returned by start().
                if (action is Cancellation) {
                    future.cancel(true)
                } else {
                    future.setFrom(owner.worker.start())
                }
            }
            28 -> {
                (target as ResultForwarder).sink.deliver(argument as ArrayList<*>)
            }
            else -> {
                // Every kind outside 0 to 28 lands here. Under the worker's lock, unmet
                // constraints complete the future with RetryResult; otherwise the future follows
                // the given async result.
                val owner = target as ConstraintTrackingWorker
                val callback = argument as AsyncResult
                synchronized(owner.lock) {
                    if (owner.areConstraintsUnmet) {
                        val future = owner.future
                        future.set(RetryResult())
                    } else {
                        owner.future.setFrom(callback)
                    }
                }
            }
        }
    }
}
