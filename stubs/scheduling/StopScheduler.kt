/*
 * Stand-in for WorkManager's stop scheduler: stops a started work, by its token, through the launcher.
 */
package scheduling

import execution.WorkToken

class StopScheduler(val launcher: Launcher) {
    fun interface Launcher {
        fun stopWork(token: WorkToken, reason: Int)
    }
}
