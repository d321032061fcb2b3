/*
 * Turns readings pushed by Shelly HT Plus sensors as request parameters into stored info data and
 * an INFO event. ReceiveGetParameters copies the id, temp and hum values into instance fields,
 * then calls collectData. collectData saves one InfoData per non-empty reading, raises the event
 * and clears the fields again. These fields are the only hand-off between the steps, so they hold
 * one report at a time.
 */
package cz.ralvebex.sunny.services.collectors.deviceCollectors;

import cz.ralvebex.sunny.config.ShellyConfiguration;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataCollectorShellyHTPlus extends DataCollectorAbstractService {

    private static final Logger log = LoggerFactory.getLogger(DataCollectorShellyHTPlus.class);

    //Shelly HT Plus data
    private String temperature;
    private String humidity;

    private String shellyHtId;

    private EventEntryManagerService eventEntryManagerService;

    //Constructor
    @Autowired
    public DataCollectorShellyHTPlus(InfoDataManagerService infoDataManagerService, ShellyConfiguration shellyConfiguration, EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);

        this.eventEntryManagerService = eventEntryManagerService;
    }


    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // Nothing was reported since the last reset, so no data is saved and no event is raised.
        if (temperature == null && humidity == null) {
            return new HashMap<>();
        }
        if (temperature != null && !temperature.isEmpty()) {
            // The key joins the measurement with the lowercased sensor id. For example, id
            // shellyht-ABC and temp 21.5 store 21.5 °C under
            // shellyhtplus_temperature_shellyht-abc, with 9*60000 = 540000 as the last argument.
            saveinfodata(new InfoData("shellyhtplus_temperature_"+this.shellyHtId, this.temperature, "°C", 9*60000));
        }
        if (humidity != null && !humidity.isEmpty()) {
            saveinfodata(new InfoData("shellyhtplus_humidity_"+this.shellyHtId, this.humidity,"%", 9*60000));
        }
        // The event is raised even when only one reading was present, and the missing one shows as
        // null in the message.
        eventEntryManagerService.raiseEvent("ShellyHT: Shelly HT device with id "+this.shellyHtId+" reported values: temperature - "+this.temperature+"; humidity - "+this.humidity, EventEntry.EventType.INFO);
        // Clearing afterwards keeps a later report that lacks temp or hum from reusing the
        // previous values.
        this.resetData();

        // Always returns an empty map, because readings reach storage only through saveinfodata.
        return new HashMap<>();
    }

    public void resetData() {
        this.temperature = null;
        this.humidity = null;
        this.shellyHtId = null;
    }

    /**
     * Only the "id" parameter triggers processing; temp and hum are read from the same map, and
     * only the first value of each array is used. Synchronized, because each report arrives on its
     * own request thread and passes through the shared fields.
     */
    public synchronized void ReceiveGetParameters(Map<String, String[]> parameterMap){
        for (Map.Entry<String, String[]> mapElement : parameterMap.entrySet()) {
            String getKey = mapElement.getKey();
            if (getKey.equals("id")) {
                String[] values = mapElement.getValue();
                // The prefix check is case-sensitive and runs before the id is lowercased, so an
                // id starting with ShellyHT in another letter case is skipped.
                if (!values[0].startsWith("shellyht"))
                   continue; //not a shelly HT
                //Save Shelly data
                if(parameterMap.get("temp")!=null)
                    this.setTemperature(parameterMap.get("temp")[0]);
                if(parameterMap.get("hum")!=null)
                    this.setHumidity(parameterMap.get("hum")[0]);

                this.setShellyHtId(values[0].toLowerCase());

                this.collectData();
                // Stops scanning once the id entry has been handled.
                break;
            }
        }
    }

    /**
     * Replaces the event service that the constructor was given.
     */
    public void setEventEntryManagerService(EventEntryManagerService eventEntryManagerService) {
        this.eventEntryManagerService = eventEntryManagerService;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setShellyHtId(String shellyHtId) {
        this.shellyHtId = shellyHtId;
    }

}
