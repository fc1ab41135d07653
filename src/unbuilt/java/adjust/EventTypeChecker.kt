/*
 * Treats only the exact, case-sensitive event type "event_i" as trackable.
 */
package adjust

object EventTypeChecker {
    fun isTrackableType(eventType: String): Boolean {
        return eventType == "event_i"
    }
}
