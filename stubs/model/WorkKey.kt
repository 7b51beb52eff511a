/*
 * Stand-in for WorkManager's work id: the work spec id and its generation.
 */
package model

data class WorkKey(val workSpecId: String, val generation: Int)
