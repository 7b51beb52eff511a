/*
 * Two-step state machine: the first resume runs [block] with [receiver] and this object as
 * continuation, the second returns the resumed value, and any later resume throws.
 */
package coroutines

import D4.h_2
import kotlin.coroutines.Continuation

// Runs [block] once with [receiver]; a later resume hands back the block's result.
class UnInterceptedCoroutine(
    completion: Continuation<Any?>,
    @JvmField val receiver: Continuation<*>,
    @JvmField val block: Function2<Any?, Continuation<Any?>, Any?>
) : h_2(completion) {

    @JvmField var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                // A failure carried into the first step is rethrown here, so block never runs.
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
