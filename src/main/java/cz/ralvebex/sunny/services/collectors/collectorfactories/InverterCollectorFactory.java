/*
 * Chooses and caches a data collector bean for each inverter. On the first request for an inverter
 * id, getInverterCollector has createCollector pick a collector class from the manufacturer and
 * the runtime type of the connection details, fetch it from the Spring context and bind the
 * inverter to it. The cache is static, so every instance of this factory shares it. Entries stay
 * until updateCollectorCache replaces them or removeCollectorFromCache drops them. Only Solax
 * inverters are handled, and any other manufacturer throws IllegalArgumentException.
 */
package cz.ralvebex.sunny.services.collectors.collectorfactories;

import cz.ralvebex.sunny.domain.inverter.CloudApiDetails;
import cz.ralvebex.sunny.domain.inverter.ConnectionDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusRTUDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.services.InverterCollectorAbstractService;
import cz.ralvebex.sunny.services.collectors.DataCollector;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxApi;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxModbus;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorSolaxCloud;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class InverterCollectorFactory {

    /**
     * Keyed by inverter id. Values are typed as DataCollector, but every entry put here comes from
     * createCollector.
     */
    private static final ConcurrentHashMap<Long, DataCollector> collectorCache = new ConcurrentHashMap<>();
    private final ApplicationContext context;

    @Autowired
    public InverterCollectorFactory(ApplicationContext context) {
        this.context = context;
    }

    public InverterCollectorAbstractService getInverterCollector(Inverter inverter) {
        // computeIfAbsent calls createCollector only when the id is absent, and if it throws,
        // nothing is stored and the exception reaches the caller. The cast holds because each
        // stored value was built as an InverterCollectorAbstractService.
        return (InverterCollectorAbstractService) collectorCache.computeIfAbsent(inverter.getId(), k -> createCollector(inverter));
    }

    private InverterCollectorAbstractService createCollector(Inverter inverter) {
        ConnectionDetails connectionDetails = inverter.getConnectionDetails();
        InverterCollectorAbstractService collector;

        // For Solax the connection type decides: LocalAPIDetails gives the API collector, either
        // Modbus type gives the Modbus collector and CloudApiDetails gives the cloud collector.
        // Any other type throws.
        switch (inverter.getInverterManufacturer()) {
            case Solax:
                if (connectionDetails instanceof LocalAPIDetails) {
                    collector = context.getBean(DataCollectorInverterSolaxApi.class);
                } else if (connectionDetails instanceof ModbusRTUDetails || connectionDetails instanceof ModbusTCPDetails) {
                    collector = context.getBean(DataCollectorInverterSolaxModbus.class);
                } else if (connectionDetails instanceof CloudApiDetails) {
                    collector = context.getBean(DataCollectorSolaxCloud.class);
                } else {
                    throw new IllegalArgumentException("Unsupported connection details type for Solax: " + connectionDetails.getClass().getName());
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported manufacturer: " + inverter.getInverterManufacturer());
        }
        // The collector is given its inverter before it is cached or returned, so callers never
        // get one without an inverter set.
        collector.setInverter(inverter);
        return collector;
    }

    public void updateCollectorCache(Inverter inverter) {
        // Builds a new collector and overwrites any cached entry for the id, so changed connection
        // details take effect on the next getInverterCollector call.
        InverterCollectorAbstractService collector = createCollector(inverter);
        collector.setInverter(inverter);
        collectorCache.put(inverter.getId(), collector);
    }

    public void removeCollectorFromCache(Long inverterId) {
        collectorCache.remove(inverterId);
    }

    /**
     * Each connection kind carries a readable label returned by getDisplayName, e.g. MODBUS_TCP
     * gives "Modbus TCP".
     */
    public enum ConnectionMethod {
        LOCAL_API("Local API"),
        MODBUS_RTU("Modbus RTU"),
        MODBUS_TCP("Modbus TCP"),
        CLOUD("Cloud");

        private final String displayName;

        ConnectionMethod(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
