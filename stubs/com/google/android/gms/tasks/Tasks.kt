/*
 * Stand-in for Play services Tasks (com.google.android.gms.tasks): a Task that completes once,
 * the TaskCompletionSource that completes it, and Tasks.await, which blocks until it is done
 * (never on the main thread).
 */
package com.google.android.gms.tasks

import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

class Task<T> internal constructor() {
    internal val done = CountDownLatch(1)
    @Volatile internal var result: T? = null
    @Volatile internal var exception: Exception? = null
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) {
        check(task.done.count > 0) { "Task is already complete" }
        task.result = result
        task.done.countDown()
    }

    fun setException(e: Exception) {
        check(task.done.count > 0) { "Task is already complete" }
        task.exception = e
        task.done.countDown()
    }
}

object Tasks {
    /** Waits for [task]; its failure comes back wrapped in an ExecutionException. */
    @JvmStatic
    fun <T> await(task: Task<T>): T {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main application thread" }
        task.done.await()
        task.exception?.let { throw ExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        return task.result as T
    }
}
