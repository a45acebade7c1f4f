/*
 * Holds one calendar event's id, time range, title and attendees, and exposes them only through
 * getters. The id has no getter here.
 */
package com.garnelin.cirrusinsight.crm;

import java.util.List;

class CalendarEvent {
    private List<String> attendees;
    private long endTime;
    private long startTime;
    private long eventId;
    private String title;

    /** Constructs a new calendar event. */
    CalendarEvent(long id, long start, long end, String eventTitle, List<String> eventAttendees) {
        eventId = id;
        startTime = start;
        endTime = end;
        title = eventTitle;
        // The caller's list reference is stored as is, so later changes to that list show through
        // getAttendees.
        attendees = eventAttendees;
    }

    List<String> getAttendees() {
        return attendees;
    }

    long getEndTime() {
        return endTime;
    }

    long getStartTime() {
        return startTime;
    }

    String getTitle() {
        return title;
    }
}
