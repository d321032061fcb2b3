package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.EventEntry;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Limit;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Persistence for events; ids grow with time, so the highest id is the newest entry.
 */
@Repository
public interface EventEntryRepository extends CrudRepository<EventEntry, Long> {

    /**
     * A derived query. Returns an empty set, not null, when no event has this type.
     */
    Set<EventEntry> findByEventType(EventEntry.EventType eventType);

    /**
     * Newest first, at most limit entries.
     */
    List<EventEntry> findAllByOrderByIdDesc(Limit limit);

    /**
     * Returns null when no entry has this message.
     */
    EventEntry findFirstByEventMessageOrderByIdDesc(String eventMessage);
}
