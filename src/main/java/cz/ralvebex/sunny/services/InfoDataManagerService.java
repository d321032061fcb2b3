package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InfoDataRepository;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * @brief InfoDataManagerService
 * Manages in-memory storage for InfoData entities and flushes them to the database
 */
@Service
public class InfoDataManagerService {
    // Actual entries are in the DB, we're using this service to optimize DB access
    private final InfoDataRepository infoDataRepository;
    private final EventEntryManagerService eventEntryManagerService;

    // In-memory storage for InfoData objects
    private final Map<String, InfoData> inMemoryStore = new ConcurrentHashMap<>();

    // Constructor for automatic dependency injection of repositories
    public InfoDataManagerService(InfoDataRepository infoDataRepository,
                                  EventEntryManagerService eventEntryManagerService) {
        this.infoDataRepository = infoDataRepository;
        this.eventEntryManagerService = eventEntryManagerService;
    }

    @PostConstruct
    public void initCacheFromDb() {
        Iterable<InfoData> allFromDb = infoDataRepository.findAll();
        for (InfoData info : allFromDb) {
            inMemoryStore.put(info.getDataKey(), info);
        }
    }

    /**
     * Find InfoData by key:
     * 1. Try in-memory first
     * 2. If not found, load from the DB, store in-memory, return.
     * 3. If not found in either, return null.
     */
    public InfoData findByDataKey(String dataKey) {
        InfoData inMemoryData = inMemoryStore.get(dataKey);
        if (inMemoryData != null) {
            return inMemoryData;
        }
        // Not in memory, load from DB
        InfoData dbData = infoDataRepository.findByDataKey(dataKey);
        if (dbData != null) {
            // Store in-memory for later
            inMemoryStore.putIfAbsent(dataKey, dbData);
            return dbData;
        }
        return null;
    }

    /**
     * Find all InfoData objects:
     * 1. Return in-memory
     */
    public Iterable<InfoData> findAll() {
        // A copy, so callers may iterate while the store changes.
        return new ArrayList<>(inMemoryStore.values());
    }

    /**
     * Save InfoData:
     * - Saves to the repository only when flushToDb is set.
     * - Always stores it in memory.
     */
    public InfoData save(InfoData infoData, boolean flushToDb) {
        if (flushToDb) {
            infoDataRepository.save(infoData);
        }
        // Put into in-memory store
        inMemoryStore.put(infoData.getDataKey(), infoData);
        return infoData;
    }

    /**
     * Delete InfoData by key:
     * - Remove from memory
     */
    public void deleteByDataKey(String dataKey) {
        // Only memory is touched; a DB row for the key stays and is reloaded by findByDataKey.
        inMemoryStore.remove(dataKey);
    }

    /**
     * Flush in-memory data to the DB every hour, but first cleanup old data (>48 hrs).
     * Also raise an event with how many items were flushed.
     * Runs outside a transaction, so each save commits on its own and one failing item does not
     * roll back the others.
     */
    @Transactional(Transactional.TxType.NOT_SUPPORTED)
    @Scheduled(fixedDelay = 3600000) // Every hour
    public void flushToDatabaseAndClean() {

        // 1) Cleanup data older than 48 hours (based on dataFreshness)
        LocalDateTime minus48hours = LocalDateTime.now().minusHours(48);
        Date dateMinus48Hours = Date.from(minus48hours.atZone(ZoneId.systemDefault()).toInstant());

        // Remove old items from memory
        inMemoryStore.values().removeIf(info -> info.getDataFreshness().before(dateMinus48Hours));

        // 2) Flush remaining in-memory data to DB using upsert logic
        int successCount = 0;
        int errorCount = 0;
        
        for (InfoData infoData : inMemoryStore.values()) {
            try {
                // Try to find existing entry in database
                InfoData existing = infoDataRepository.findByDataKey(infoData.getDataKey());
                // Upsert by key: an existing row is updated in place so its id is kept, and the
                // in-memory object takes that id; it is not replaced, so a value saved meanwhile stays.
                if (existing != null) {
                    // Update existing entry
                    existing.setDataValue(infoData.getDataValue());
                    existing.setUnits(infoData.getUnits());
                    existing.setDataFreshness(infoData.getDataFreshness());
                    existing.setValidTime(infoData.getValidTime());
                    infoDataRepository.save(existing);
                    // Give the in-memory object the id of its database row
                    infoData.setId(existing.getId());
                } else {
                    // Create new entry
                    infoData.setId(null); // Ensure no ID conflict
                    InfoData saved = infoDataRepository.save(infoData);
                    // Give the in-memory object the id of its database row
                    infoData.setId(saved.getId());
                }
                successCount++;
            } catch (Exception e) {
                // Handle potential constraint violations silently
                if (e.getMessage() != null && e.getMessage().contains("UNIQUE constraint failed")) {
                    try {
                        // Retry as update if it was a constraint violation
                        InfoData existing = infoDataRepository.findByDataKey(infoData.getDataKey());
                        if (existing != null) {
                            existing.setDataValue(infoData.getDataValue());
                            existing.setUnits(infoData.getUnits());
                            existing.setDataFreshness(infoData.getDataFreshness());
                            existing.setValidTime(infoData.getValidTime());
                            infoDataRepository.save(existing);
                            infoData.setId(existing.getId());
                            successCount++;
                        } else {
                            errorCount++;
                        }
                    } catch (Exception retryException) {
                        errorCount++;
                    }
                } else {
                    errorCount++;
                }
            }
        }

        // 3) Raise an event
        String message = String.format("Performed InfoData flush to DB + cleanup (older than 48h). Success: %d, Errors: %d", successCount, errorCount);
        // Any failed item turns the summary into a warning.
        eventEntryManagerService.raiseEvent(message, errorCount > 0 ? EventEntry.EventType.WARNING : EventEntry.EventType.SUCCESS, 24 * 60);

    }

    @PreDestroy
    public void onShutdown() {
        // Writes unflushed values at shutdown, since save without flushToDb keeps them only in
        // memory.
        flushToDatabaseAndClean();
    }

    /**
     * Find all InfoData objects whose key starts with the given prefix
     * 
     * @param prefix The prefix to match keys against
     * @return Set of matching InfoData objects
     */
    public Set<InfoData> findByPrefix(String prefix) {
        return inMemoryStore.values().stream()
            .filter(info -> info.getDataKey().startsWith(prefix))
            .collect(Collectors.toSet());
    }

    public InfoData getInfoDataForInverter(Inverter inverter, String key) {
        // Compose the inverter-specific key.
        String inverterKey = "inverter_" + inverter.getId() + "_" + key;
        InfoData retrievedInfoData = findByDataKey(inverterKey);
        // An inverter-specific entry that is missing or no longer valid falls back to the shared
        // key, which may itself be null.
        if (retrievedInfoData == null || !retrievedInfoData.isValid()) {
            // Fallback to default key.
            retrievedInfoData = findByDataKey(key);
        }
        return retrievedInfoData;
    }

}
