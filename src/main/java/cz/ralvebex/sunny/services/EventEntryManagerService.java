package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.repositories.EventEntryRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Service;

/**
 * Stores and logs events. Depends on its repository only, because SunnyConfigurationService and
 * InfoDataManagerService inject it and raise events while they are being constructed.
 */
@Service
public class EventEntryManagerService implements EventEntryManager {

    private static final Logger log = LoggerFactory.getLogger(EventEntryManagerService.class);

    private final EventEntryRepository eventEntryRepository;

    public EventEntryManagerService(EventEntryRepository eventEntryRepository) {
        this.eventEntryRepository = eventEntryRepository;
    }

    /**
     * The same message is not stored again while its last entry is younger than debounceMinutes;
     * 0 stores every call.
     */
    @Override
    public void raiseEvent(String message, EventEntry.EventType type, int debounceMinutes) {
        // The debounce matches the exact message text, so messages that embed changing values are
        // each stored.
        if (debounceMinutes > 0) {
            EventEntry lastEntry = findLastEventEntryWithMessage(message);
            // Example with debounceMinutes 60 and the last entry at 10:30: a call at 11:00 is
            // skipped, both in the log and in the table. A call at exactly 11:30 is stored,
            // because isAfter is strict.
            if (lastEntry != null && lastEntry.getUpdatedTimestamp().isAfter(LocalDateTime.now().minusMinutes(debounceMinutes))) {
                return;
            }
        }
        // The type must not be null, because a switch on a null enum throws.
        switch (type) {
            case ERROR -> log.error("EVENT: {}", message);
            case WARNING -> log.warn("EVENT: {}", message);
            default -> log.info("EVENT {}: {}", type, message);
        }
        // The stored timestamp comes from a second now() call, a little later than the one used
        // for the debounce check.
        eventEntryRepository.save(EventEntry.builder()
                .eventMessage(message)
                .eventType(type)
                .updatedTimestamp(LocalDateTime.now())
                .build());
    }

    @Override
    public void raiseEvent(String message, EventEntry.EventType type) {
        raiseEvent(message, type, 0);
    }

    @Override
    public Set<EventEntry> getAllEventsOfType(EventEntry.EventType type) {
        return eventEntryRepository.findByEventType(type);
    }

    @Override
    public ArrayList<EventEntry> getLastEvents(int n) {
        // Newest first, copied into a new list.
        return new ArrayList<>(eventEntryRepository.findAllByOrderByIdDesc(Limit.of(n)));
    }

    @Override
    public EventEntry findLastEventEntryWithMessage(String message) {
        return eventEntryRepository.findFirstByEventMessageOrderByIdDesc(message);
    }

    @Override
    public void cleanDatabase() {
        // Removing every entry also clears the debounce history, so the next event of any message
        // is stored.
        eventEntryRepository.deleteAll();
    }
}
