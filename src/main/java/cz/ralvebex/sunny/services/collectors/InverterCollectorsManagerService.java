package cz.ralvebex.sunny.services.collectors;

import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InverterManagerService;
import cz.ralvebex.sunny.services.collectors.collectorfactories.InverterCollectorFactory;
import cz.ralvebex.sunny.services.datasenders.SunnyHomeOnlineDataSender;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service managing collectors for each inverter
 */
@Service
public class InverterCollectorsManagerService {

    private final InverterRepository inverterRepository;
    private final InverterCollectorFactory collectorFactory;
    private final ExecutorService executorService; // For running tasks in threads

    private final ReentrantLock lock = new ReentrantLock(); // Simple lock for thread safety

    private final SunnyHomeOnlineDataSender sunnyHomeOnlineDataSender;

    private final InverterManagerService inverterManagerService;

    /**
     * Futures submitted by the last run. Only read and replaced while holding the lock, so two
     * runs never touch the list at once.
     */
    private List<Future<Boolean>> previousFutures = new ArrayList<>();

    @Autowired
    public InverterCollectorsManagerService(InverterRepository inverterRepository,
                                           InverterCollectorFactory collectorFactory,
                                           SunnyHomeOnlineDataSender sunnyHomeOnlineDataSender,
                                           InverterManagerService inverterManagerService) {
        this.inverterRepository = inverterRepository;
        this.collectorFactory = collectorFactory;
        this.sunnyHomeOnlineDataSender = sunnyHomeOnlineDataSender;
        this.inverterManagerService = inverterManagerService;

        // Create a fixed thread pool with number of available processors
        this.executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Scheduled main entry point to start collecting inverter data.
     * This method will be called at a scheduled interval.
     * The logic ensures only one execution of swarms of threads that collect inverter data starts at a time,
     * even if the previous execution takes some time to complete
     */
    @Scheduled(fixedRate = 5000) // Run at 5 second intervals
    public void collectDataForAllInverters() {
        // Try to acquire lock - if already running, skip this execution
        if (lock.tryLock()) {
            try {
                // Wait for any previous futures that might still be running
                for (Future<Boolean> future : previousFutures) {
                    try {
                        if (!future.isDone()) {
                            // Wait for them to complete to avoid creating more work
                            future.get();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Clear the previous futures list
                previousFutures.clear();

                // Fetch all inverters from database
                List<Inverter> inverters = (List<Inverter>) inverterRepository.findAll();
                List<Future<Boolean>> futures = new ArrayList<>();
                // Concurrent map because the pool threads write to it in parallel. Keyed by
                // inverter id, so each inverter adds at most one reading.
                Map<Long, Map.Entry<String, String>> currentGridCharge = new ConcurrentHashMap<>();

                for (Inverter inverter : inverters) {
                    if (!inverter.getActive()) continue; // Skip inactive inverters

                    // Create a callable task for each inverter
                    Callable<Boolean> task = () -> {
                        try {
                            // Random pause before collecting
                            long sleepMs = ThreadLocalRandom.current().nextLong(500, 2001);
                            Thread.sleep(sleepMs);
                            // Get appropriate collector and fetch data
                            DataCollector collector = collectorFactory.getInverterCollector(inverter);
                            Map<String, Map.Entry<String, String>> collected = collector.collectData();

                            if (collected != null) {
                                // The unprefixed key is tried first. Without it, the key prefixed
                                // with this inverter's id is used, for example
                                // "inverter_7_solax_today_battery_grid_charge_energy".
                                Map.Entry<String, String> reading = collected.get("solax_today_battery_grid_charge_energy");
                                if (reading == null) {
                                    reading = collected.get("inverter_" + inverter.getId() + "_solax_today_battery_grid_charge_energy");
                                }
                                if (reading != null) {
                                    // Stores an immutable copy of the entry, so later changes to
                                    // the collector's map do not alter the reading sent
                                    // afterwards.
                                    currentGridCharge.put(inverter.getId(), new AbstractMap.SimpleImmutableEntry<>(reading));
                                }
                            }

                            // A null or empty result still counts as success. Only an exception
                            // marks the task as failed.
                            return true;

                        } catch (Exception e) {
                            // Log error and return false
                            e.printStackTrace();
                            return false;
                        }
                    };

                    // Submit the task to executor service
                    futures.add(executorService.submit(task));
                }

                // Store futures from this execution
                previousFutures = futures;

                boolean allSuccess = true;
                // Blocks until every task of this run finishes. With a 5 s schedule, a slow run
                // makes later triggers fail tryLock and skip.
                for (Future<Boolean> future : futures) {
                    try {
                        if (!future.get()) { // Wait for completion
                            allSuccess = false;
                        }
                    } catch (Exception e) {
                        allSuccess = false;
                        e.printStackTrace();
                    }
                }

                // One failed inverter blocks both concatenation and sending for the whole run.
                if (allSuccess) {
                    inverterManagerService.concatenateInvertersData();
                    // This is complete only when every active inverter in the database has a
                    // reading; inactive ones are not collected and count for nothing. An empty list
                    // sends an empty list instead of partial totals.
                    boolean completeGridCharge = !inverters.isEmpty() && inverters.stream()
                            .allMatch(inverter -> !Boolean.TRUE.equals(inverter.getActive())
                                    || currentGridCharge.containsKey(inverter.getId()));
                    sunnyHomeOnlineDataSender.SendSunnyHomeData(completeGridCharge ? new ArrayList<>(currentGridCharge.values()) : List.of());
                }

            } finally {
                // Release lock
                lock.unlock();
            }
        }
    }

    /**
     * Update an inverter's configuration in the collector factory cache
     */
    public void updateInverterConfiguration(Inverter inverter) {
        collectorFactory.updateCollectorCache(inverter);
    }

    /**
     * Shut down the executor service, forcing it if it does not finish within 60 seconds
     */
    public void shutdown() {
        executorService.shutdown();
        try {
            // Gives running collection tasks up to 60 s to finish before interrupting them. Their
            // random sleep throws InterruptedException and makes the task return false.
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Being interrupted while waiting also forces an immediate shutdown.
            executorService.shutdownNow();
        }
    }
}
