/*
 * A Spring service built on the data-collector base that receives the inverter action manager,
 * configuration and event services through its constructor. The shown code only stores them, and
 * its collectData contributes no entries.
 */
package cz.ralvebex.sunny.services.automation;

import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterActionServiceManager;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomationServiceInverter extends DataCollectorAbstractService {

    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    private final InverterActionServiceManager inverterActionServiceManager;

    /**
     * The info-data service goes to the base class and the other three are kept in final fields,
     * none of which is read elsewhere in this class.
     */
    @Autowired
    public AutomationServiceInverter(InverterActionServiceManager inverterActionServiceManager,
                                     InfoDataManagerService infoDataManagerService,
                                     SunnyConfigurationService sunnyConfigurationService,
                                     EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.inverterActionServiceManager = inverterActionServiceManager;

    }


    /**
     * Returns a new empty map on each call, so this collector publishes no values of its own.
     */
    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        return new HashMap<>();
    }

}
