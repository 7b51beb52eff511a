/*
 * Stand-in for WorkManager's log tags.
 */
package logging

object LogTags {
    const val TAG = "ConstraintTrackingWorker"
}
