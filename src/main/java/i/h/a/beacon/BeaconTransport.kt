package i.h.a.beacon

import androidx.annotation.WorkerThread
import java.io.IOException

/**
 * A class responsible for executing [BeaconRequest] and providing the [BeaconResponse]
 * as the result.
 */
internal interface BeaconTransport {
    /**
     * Executes the given [BeaconRequest] and returns the [BeaconResponse]
     */
    @WorkerThread
    @Throws(IOException::class)
    fun execute(request: BeaconRequest): BeaconResponse
}
