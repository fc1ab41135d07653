/*
 * Replays queued operations in a background loop. Each pass walks RecordMgrNew.platforms and, for
 * every ready entry with a nonzero pendingStore count, calls executePendingOperationsForPlatform;
 * the loop ends itself through RecordMgrNew.cancelCheckPendingOperations.
 */
package app.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object CheckPendingOperations {
    // Polls every 5 s and stops once no ready platform has pending operations left.
    internal suspend fun CoroutineScope.checkPendingOperations() {
        while (isActive) {
            // The delay comes first, so the first pass runs 5 s after launch rather than
            // immediately.
            delay(5000)
            var hasPendingOperations = false
            RecordMgrNew.platforms.forEach { (className, strategy) ->
                val endpoint = RecordMgrNew.platforms[className]
                if (endpoint?.isReady() == true) {
                    val pendingCount = RecordMgrNew.pendingStore.getPendingCount(className)
                    if (pendingCount > 0) {
                        RecordMgrNew.executePendingOperationsForPlatform(className, strategy)
                        hasPendingOperations = true
                    }
                }
            }
            // Platforms that are not ready don't count even with queued work, so the loop can stop
            // and leave their work queued.
            if (!hasPendingOperations) {
                RecordMgrNew.cancelCheckPendingOperations()
                break
            }
        }
    }
}
