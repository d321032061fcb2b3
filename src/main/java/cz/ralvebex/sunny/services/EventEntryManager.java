/*
 * Declares the operations for recording typed events, with an optional extra argument named
 * debounceMinutes, and for reading events by type, count or message.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.EventEntry;

import java.util.ArrayList;
import java.util.Set;

public interface EventEntryManager {
    void raiseEvent(String message, EventEntry.EventType type, int debounceMinutes);
    void raiseEvent(String message, EventEntry.EventType type);
    Set<EventEntry> getAllEventsOfType(EventEntry.EventType type);
    ArrayList<EventEntry> getLastEvents(int n);
    EventEntry findLastEventEntryWithMessage(String message);
    void cleanDatabase();


}
