package i.h.a.beacon

import androidx.annotation.AnyThread

/**
 * Responsible for scheduling [BeaconWorker]
 */
internal interface BeaconScheduler {
    /**
     * Schedules [worker]
     */
    @AnyThread
    fun schedule(worker: BeaconWorker)
}
