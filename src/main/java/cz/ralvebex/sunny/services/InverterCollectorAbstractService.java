package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so by default one shared instance holds a single current
 * inverter for all callers.
 */
@Service
public class InverterCollectorAbstractService extends DataCollectorAbstractService
{
    private final InverterRepository inverterRepository;

    protected Inverter inverter;

    @Autowired
    public InverterCollectorAbstractService(InfoDataManagerService infoDataManagerService, InverterRepository inverterRepository) {
        super(infoDataManagerService);
        this.inverterRepository = inverterRepository;
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // Returns null rather than an empty map.
        return null;
    }

    /**
     * To make sure we dont collide with multiple inverters data, we have to make separate for each
     * @param data input data
     * @return output data with inverter id prefix
     */
    protected HashMap<String, Map.Entry<String, String>> prependInverterId(HashMap<String, Map.Entry<String, String>> data) {
        //save last inverter poll to the DB
        inverter.setLastDataCollection(LocalDateTime.now());
        inverterRepository.save(inverter);

        // If only one inverter, just return the original data
        if (inverterRepository.count() == 1)
        {
            return data;
        }

        // If more than one inverter, prepend the inverter id to each key

        HashMap<String, Map.Entry<String, String>> result = new HashMap<>();
        for (Map.Entry<String, Map.Entry<String, String>> entry : data.entrySet())
        {
            // For example inverter 3 with key "power" gives "inverter_3_power". setInverter must
            // be called first; with a null inverter this line fails.
            String newKey = "inverter_" + inverter.getId() + "_" + entry.getKey();
            result.put(newKey, entry.getValue());
        }

        return result;
    }

    public void setInverter(final Inverter inverter) {
        this.inverter = inverter;
    }

}
