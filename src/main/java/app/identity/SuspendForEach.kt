/*
 * Applies a list of items through a DataUpdater, then drains the follow-up actions gathered during
 * that update, reporting failures only after every action has run.
 */
package app.identity

import storage.ApplyItemsStep
import storage.DataUpdater

/**
 * Runs [items] through [updater], then runs every follow-up action collected on the way.
 * A failing action does not stop the rest; the first failure is rethrown at the end
 * with later ones attached as suppressed exceptions.
 */
suspend fun forEach(items: List<Any?>, updater: DataUpdater) {
    val followUps = ArrayList<suspend () -> Unit>()
    updater.update(ApplyItemsStep(items, followUps, null))

    var failure: Throwable? = null
    for (followUp in followUps) {
        try {
            followUp()
        } catch (e: Throwable) {
            // Example: with three actions where the second and third fail, the second's exception
            // is thrown with the third's attached as suppressed. Throwable is caught, so a
            // CancellationException is collected too.
            val first = failure
            if (first == null) {
                failure = e
            } else {
                first.addSuppressed(e)
            }
        }
    }
    failure?.let { throw it }
}
