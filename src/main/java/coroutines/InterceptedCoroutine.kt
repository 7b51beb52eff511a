/*
 * Two-step state machine built on ContinuationImpl, which carries the given [context]: the first
 * resume calls [block] with [receiver] and this continuation, the second returns the value it is
 * resumed with, and any further resume throws.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Same as UnInterceptedCoroutine, but bound to an explicit [context].
class InterceptedCoroutine(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    @JvmField val block: Function2<Any?, Continuation<Any?>, Any?>,
    @JvmField val receiver: Continuation<*>
) : ContinuationImpl(completion, context) {

    @JvmField var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // The label is set before block runs, so a later resume after block suspends lands
                // in step 1.
                label = 1
                result.getOrThrow()
                return block(receiver, this)
            }

            1 -> {
                label = 2
                return result.getOrThrow()
            }
        }
        throw IllegalStateException("This coroutine had already completed")
    }
}
