package i.h.a.beacon

import androidx.annotation.AnyThread
import androidx.annotation.MainThread

/**
 * A unit of work that can be started and stopped
 */
internal interface BeaconWorker {
    /**
     * Starts processing
     */
    @MainThread
    fun start(callback: Callback): Boolean

    /**
     * Called when the worker must stop processing
     */
    @MainThread
    fun onStop(): Boolean

    /**
     * finish may be called from any thread, unlike start and onStop, which run on main.
     */
    interface Callback {
        /**
         * Must be called when the worker finishes operating; [needsReschedule] tells whether it must run again
         */
        @AnyThread
        fun finish(needsReschedule: Boolean)
    }
}
