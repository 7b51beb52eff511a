/*
 * Builds or starts a coroutine from a two-argument block, picking a wrapper by whether the
 * completion's context is EmptyCoroutineContext. The plain wrapper is chosen for an empty context
 * and the intercepted one, which also carries that context, otherwise.
 */
package app.identity

import coroutines.ContinuationFactory
import coroutines.InterceptedCompletion
import coroutines.InterceptedCoroutine
import coroutines.UnInterceptedCompletion
import coroutines.UnInterceptedCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

fun createCoroutineUnintercepted(
    receiver: Continuation<Any?>,
    completion: Continuation<Any?>,
    block: (Any?, Any?) -> Any?,
): Continuation<Any?> {
    // A block that is itself a ContinuationFactory builds its own continuation, so the context
    // check is skipped.
    if (block is ContinuationFactory)
        return block.create(receiver, completion)

    val context = completion.context

    if (context == EmptyCoroutineContext)
        return UnInterceptedCoroutine(completion, receiver, block)

    return InterceptedCoroutine(completion, context, block, receiver)
}

/**
 * Returns this unchanged unless it is a D4.c_2, whose intercepted() result is used; a null result
 * also falls back to this.
 */
fun Continuation<Any?>.intercepted(): Continuation<Any?> =
    (this as? D4.c_2)?.intercepted() ?: this

/**
 * Invokes the block directly, handing it a wrapper around [completion] that matches
 * the completion's context.
 */
fun ((Any?, Any?) -> Any?).startUnintercepted(
    receiver: Any?,
    completion: Continuation<Any?>,
): Any? {
    val context = completion.context
    val wrapper: ContinuationFactory =
        if (context == EmptyCoroutineContext) UnInterceptedCompletion(completion)
        else InterceptedCompletion(completion, context)
    return invoke(receiver, wrapper)
}
