/*
 * Refreshes RecordMgrNew's memory level every 30 s until its scope is cancelled, with the first
 * update running immediately on start.
 */
package app.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object RamCollectorLoop {

    internal suspend fun CoroutineScope.ramCollectorLoop() {
        while (isActive) {
            RecordMgrNew.updateMemoryLevel()
            delay(30000)
        }
    }
}
