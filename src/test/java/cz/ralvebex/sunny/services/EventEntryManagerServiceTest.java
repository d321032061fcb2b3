package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.repositories.EventEntryRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventEntryManagerServiceTest extends SunnyContextTest {

    @Autowired
    EventEntryManagerService eventEntryManagerService;
    @Autowired
    EventEntryRepository eventEntryRepository;

    @Test
    void eventsAreStoredAndDebounced() {
        eventEntryManagerService.raiseEvent("debounced event", EventEntry.EventType.WARNING, 60);
        // A repeat of the same message within the 60-minute window is not stored.
        eventEntryManagerService.raiseEvent("debounced event", EventEntry.EventType.WARNING, 60);
        assertEquals(1, count("debounced event"));
        // No debounce: stored every time.
        eventEntryManagerService.raiseEvent("debounced event", EventEntry.EventType.WARNING);
        assertEquals(2, count("debounced event"));

        // An entry older than the debounce window does not hold the message back.
        eventEntryRepository.save(EventEntry.builder().eventMessage("old event").eventType(EventEntry.EventType.WARNING)
                .updatedTimestamp(LocalDateTime.now().minusMinutes(61)).build());
        eventEntryManagerService.raiseEvent("old event", EventEntry.EventType.WARNING, 60);
        // The count is the old row plus the newly stored one.
        assertEquals(2, count("old event"));
    }

    private long count(String message) {
        // Entries are counted among WARNING events only, matched by exact message.
        return eventEntryManagerService.getAllEventsOfType(EventEntry.EventType.WARNING).stream()
                .filter(e -> message.equals(e.getEventMessage())).count();
    }
}
