/*
 * Wraps one event name string; updateRecordsEvent is a shared static name for record updates.
 */
package com.ss.baselib.module.event;

public class EventRecord {
    private String event;
    public static String updateRecordsEvent = "update_records";


    public EventRecord(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
