/*
 * Tells whether an event type string is exactly event_i.
 */
package adjust

internal fun isEventI(eventType: String): Boolean = eventType == "event_i"
