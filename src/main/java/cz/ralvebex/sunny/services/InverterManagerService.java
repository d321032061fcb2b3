/*
 * Keeps the stored inverters and the inverter collector cache in step, and merges readings from
 * several inverters into combined readings. Saving and deleting write through the repository, then
 * update or evict the cache entry, and raise an event. Deleting by id first removes the inverter
 * from every automation that applies it. concatenateInvertersData loads each inverter's InfoData
 * by its "inverter_<id>_" prefix and groups the entries by the key left once that prefix is
 * removed. Each group is summed or averaged by unit, written back under the bare key through
 * updateOrCreateInfoData, and collected into one map for the base class's saveinfodata.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;
import cz.ralvebex.sunny.services.collectors.collectorfactories.InverterCollectorFactory;

import jakarta.persistence.EntityNotFoundException;
import jakarta.transaction.Transactional;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InverterManagerService extends DataCollectorAbstractService {
    private static final Logger log = LoggerFactory.getLogger(InverterManagerService.class);
    private final EventEntryManagerService eventEntryManagerService;
    final private InverterRepository inverterRepository;
    final private InverterCollectorFactory inverterCollectorFactory;
    final private InfoDataManagerService infoDataManagerService;
    final private SmartInverterAutomationRepository smartInverterAutomationRepository;

    @Autowired
    public InverterManagerService(InverterRepository inverterRepository, EventEntryManagerService eventEntryManagerService, InverterCollectorFactory inverterCollectorFactory, InfoDataManagerService infoDataManagerService, SmartInverterAutomationRepository smartInverterAutomationRepository) {
        // The same InfoDataManagerService instance goes to the base class and to the field that
        // this class uses for its own lookups and saves.
        super(infoDataManagerService);
        this.eventEntryManagerService = eventEntryManagerService;
        this.inverterRepository = inverterRepository;
        this.inverterCollectorFactory = inverterCollectorFactory;
        this.infoDataManagerService = infoDataManagerService;
        this.smartInverterAutomationRepository = smartInverterAutomationRepository;
    }

    /**
     * A null id is reported as an addition, any other id as an update. The entity returned by
     * save, not the argument, is what reaches the collector cache.
     */
    public void saveInverter(Inverter inverter) {
        // add log
        if (inverter.getId() == null) {
            eventEntryManagerService.raiseEvent("INVERTER: Adding new inverter with name: " + inverter.getInverterName(), EventEntry.EventType.SUCCESS);
        } else {
            eventEntryManagerService.raiseEvent("INVERTER: Updating inverter with name: " + inverter.getInverterName() + "; id "+inverter.getId(), EventEntry.EventType.SUCCESS);
        }
        Inverter savedInverter = inverterRepository.save(inverter); // Save to database
        inverterCollectorFactory.updateCollectorCache(savedInverter); // Update cache
    }

    /**
     * Needs a non-null id, because both the repository delete and the cache eviction use it. The
     * event is raised last, so it is not raised if either step throws. Unlike deleteInverterById,
     * this method leaves automation links untouched.
     */
    public void deleteInverter(Inverter inverter) {
        inverterRepository.deleteById(inverter.getId());  // Delete from database
        inverterCollectorFactory.removeCollectorFromCache(inverter.getId());  // Remove from cache
        // add log
        eventEntryManagerService.raiseEvent("INVERTER: Inverter deleted. Name: " + inverter.getInverterName(), EventEntry.EventType.WARNING);
    }

    //delete by id
    @Transactional
    public void deleteInverterById(Long inverterId) {
        // An unknown id throws EntityNotFoundException before anything is changed.
        Inverter inverter = inverterRepository.findById(inverterId)
                .orElseThrow(() -> new EntityNotFoundException("Inverter not found with ID: " + inverterId));

        // Each automation drops the inverter from its invertersApplied and is saved within the
        // same transaction, so no automation still refers to the inverter when it is deleted.
        for (SmartInverterAutomation automation : inverter.getAppliedAutomations()) {
            automation.getInvertersApplied().remove(inverter);
            smartInverterAutomationRepository.save(automation);
        }

        inverterRepository.deleteById(inverterId);
    }

    public Inverter loadInverter(Long id) {
        // Returns null instead of throwing when no inverter has this id.
        return inverterRepository.findById(id).orElse(null);
    }

    public ArrayList<Inverter> loadAll() {
        return (ArrayList<Inverter>) inverterRepository.findAll();
    }

    //takes all InfoData from inverters, which contains keys like "inverter_<id>_power" and makes one aggregated entry per key (sum or mean of all)

    public void concatenateInvertersData() {
        // load infodata every inverter with prefix "inverter_<inverterId>_". If there is only one inverter, we can skip it.
        // If there is more than one inverter, we need to sum the values of the same keys.
        Set<InfoData> invertersData = new HashSet<>();
        ArrayList<Inverter> inverters = loadAll();
        // A single inverter leaves nothing to merge. With zero inverters the loops run over
        // nothing and saveinfodata still receives an empty map.
        if (inverters.size() == 1) {
            return;
        }
        inverters.forEach(inverter -> {
            // Try to load InfoData for each inverter and add it to the list. In case of failed data loading, catch the exception provide sensible non-failing message.
            try {
                // invertersData is a set, so entries that are equal as InfoData are kept once. A
                // failed lookup for one inverter is only logged, and the other inverters still
                // contribute.
                invertersData.addAll(infoDataManagerService.findByPrefix("inverter_"+inverter.getId()+"_"));
            } catch (Exception e) {
                log.error("Error while loading inverter data for inverter " + inverter.getId(), e);
            }
        });
        Set<String> processedKeys = new HashSet<>();
        HashMap<String, Map.Entry<String, String>> mapToSend = new HashMap<>();
        for (InfoData data : invertersData) {
            // remove prefix from initial key, keywithout prefix took from cutting the first part of string, which is "inverter_" and first number
            String keyWithoutPrefix = data.getDataKey().replaceFirst("inverter_\\d+_", "");
            // The outer loop visits every entry, but only the first entry seen for each bare key
            // does the work; later entries with that key are skipped.
            if (processedKeys.contains(keyWithoutPrefix)) {
                continue;
            }
            // find all same keywithoutPrefix keys in invertersData
            List<InfoData> dataList = invertersData.stream().filter(d -> d.getDataKey().replaceFirst("inverter_\\d+_", "").equals(keyWithoutPrefix)).toList();

            if (dataList.isEmpty()) {
                continue;
            }
            processedKeys.add(keyWithoutPrefix);
            // need to sum value from each data object
            double sumA = 0;
            double sumW = 0;
            double sumkWh = 0;
            double sumV = 0;
            double sumHz = 0;
            double sumPct = 0;
            double sumCelsius = 0;
            int countV = 0;
            int countHz = 0;
            int countPct = 0;
            int countCelsius = 0;
            int countA = 0;
            int countkWh = 0;
            int countW = 0;
            StringBuilder noUnitValues = new StringBuilder();
            for (InfoData d : dataList) {
                // Amps, watts and kWh are summed, while volts, hertz, percent and °C are averaged.
                // For example, 230 V and 232 V give voltage 231.0, and 1500 W and 2000 W give
                // power 3500.0.
                switch (d.getUnits()) {
                    case "A":
                        sumA += d.floatValue();
                        countA++;
                        break;
                    case "W":
                        sumW += d.floatValue();
                        countW++;
                        break;
                    case "kWh":
                        sumkWh += d.floatValue();
                        countkWh++;
                        break;
                    case "V":
                        sumV += d.floatValue();
                        countV++;
                        break;
                    case "Hz":
                        sumHz += d.floatValue();
                        countHz++;
                        break;
                    case "%":
                        sumPct += d.floatValue();
                        countPct++;
                        break;
                    case "\u00b0C":
                        sumCelsius += d.floatValue();
                        countCelsius++;
                        break;
                    default:
                        // Only "-" or empty units are kept as text; values in any other unit are
                        // ignored.
                        if (d.getUnits().equals("-") || d.getUnits().isEmpty()) {
                            //just pick text value and append to dataValue another
                            // however for some predefined keys we must pick only one value, the greatest one (newest date wins)
                            //predefined keys with dates are for example keys containing "restarted", "reset", "date"
                            if (keyWithoutPrefix.toLowerCase().contains("restarted") || keyWithoutPrefix.toLowerCase().contains("reset") || keyWithoutPrefix.toLowerCase().contains("date")) {
                                // For date-like keys one value survives: the greatest by plain
                                // string comparison. That is the newest only if the stored format
                                // sorts in time order.
                                if (noUnitValues.isEmpty() || d.getDataValue().compareTo(noUnitValues.toString()) > 0) {
                                    noUnitValues.setLength(0);
                                    noUnitValues.append(d.getDataValue());
                                }
                            } else {
                                // Other text values are joined with ", " in the set's iteration
                                // order, which HashSet does not define.
                                if (!noUnitValues.isEmpty()) {
                                    noUnitValues.append(", ");
                                }
                                noUnitValues.append(d.getDataValue());
                            }
                        }
                        break;
                }
            }
            // if there is V set, store it to dataAggregation. Be aware that any value might not be set, so always check if it was counted.
            double meanV = 0;
            // Each unit is written only if at least one value carried it. All writes for a bare
            // key use that same key, so if one key has values in several units, each write
            // replaces the stored value. The last unit written (text, then kWh, W, A, °C, %, Hz, V
            // in reverse order of writing) is what remains.
            if (countV > 0) {
                meanV = sumV / countV; // calculate mean value
                InfoData updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, String.valueOf(meanV), "V", true);
                if (updatedInfoData != null) {
                    mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
                }
            }
            double meanHz = 0;
            if (countHz > 0) {
                meanHz = sumHz / countHz; // calculate mean value
                InfoData updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, String.valueOf(meanHz), "Hz", true);
                if (updatedInfoData != null) {
                    mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
                }
            }
            double meanPct = 0;
            if (countPct > 0) {
                meanPct = sumPct / countPct; // calculate mean value
                InfoData updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, String.valueOf(meanPct), "%", true);
                if (updatedInfoData != null) {
                    mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
                }
            }
            // This variable is reused for all the writes that follow. It holds null whenever a
            // write was skipped.
            InfoData updatedInfoData = null;
            double meanCelsius = 0;
            if (countCelsius > 0) {
                meanCelsius = sumCelsius / countCelsius; // calculate mean value
                updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, String.valueOf(meanCelsius), "\u00b0C", true);
                if (updatedInfoData != null) {
                    mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
                }
            }
            // The count is passed as the condition, so with no amp values updateOrCreateInfoData
            // returns null and nothing is written or sent.
            updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, String.valueOf(sumA), "A", countA > 0);
            if (updatedInfoData != null) {
                mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
            }
            updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, String.valueOf(sumW), "W", countW > 0);
            if (updatedInfoData != null) {
                // mapToSend is keyed by data key, so a later unit for the same bare key replaces
                // the earlier entry here too.
                mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
            }
            updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, String.valueOf(sumkWh), "kWh", countkWh > 0);
            if (updatedInfoData != null) {
                mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
            }
            // An empty builder means no text values were found, so no text entry is written.
            if (!noUnitValues.isEmpty()) {
                updatedInfoData = updateOrCreateInfoData(keyWithoutPrefix, noUnitValues.toString(), "", true);
                if (updatedInfoData != null) {
                    mapToSend.put(updatedInfoData.getDataKey(), new AbstractMap.SimpleEntry<>(updatedInfoData.getDataValue(), updatedInfoData.getUnits()));
                }
            }
        }
        // Sends key → (value, units) pairs built from what was actually saved, not the raw sums.
        saveinfodata(mapToSend);
    }

    /**
     * Returns null without touching storage when condition is false. Otherwise it looks up the
     * exact key. An existing record gets the new value, units and a fresh timestamp; a missing key
     * is created with 600 as the fourth constructor argument. Either way the result is what
     * infoDataManagerService.save returns, called with false.
     */
    private InfoData updateOrCreateInfoData(String key, String value, String units, boolean condition) {
        if (!condition) {
            return null;
        }
        InfoData existingData = infoDataManagerService.findByDataKey(key);
        if (existingData != null) {
            existingData.setDataValue(value);
            existingData.setDataFreshness(new Date());
            existingData.setUnits(units);
            return infoDataManagerService.save(existingData, false);
        } else {
            return infoDataManagerService.save(new InfoData(key, value, units, 600), false);
        }
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        return null;
    }
}
