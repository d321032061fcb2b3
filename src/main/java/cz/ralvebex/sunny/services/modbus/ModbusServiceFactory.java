/*
 * Hands out one Modbus service per inverter id, picks the RTU or TCP implementation by the type of
 * the inverter's connection details, and caches it for reuse. A new service is fetched from the
 * Spring context, given its inverter and initialized inside computeIfAbsent, so its connection
 * opens on the first lookup. invalidateCache drops an entry and closes its connection, so the next
 * lookup builds a fresh one.
 */
package cz.ralvebex.sunny.services.modbus;

import cz.ralvebex.sunny.domain.inverter.ConnectionDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusRTUDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ModbusServiceFactory {
    private final ApplicationContext context;
    /**
     * Keyed by inverter id. ConcurrentHashMap rejects null keys, so an inverter without an id
     * makes getModbusService throw NullPointerException.
     */
    private final ConcurrentHashMap<Long, ModbusServiceInterface> serviceCache = new ConcurrentHashMap<>();

    @Autowired
    public ModbusServiceFactory(ApplicationContext context) {
        this.context = context;
    }

    public ModbusServiceInterface getModbusService(Inverter inverter) {
        if (inverter == null) {
            return null;
        }
        final Long inverterId = inverter.getId();
        // The lambda runs once per absent id while other lookups of that id wait, so one thread
        // opens the port. When details are neither RTU nor TCP it returns null, nothing is cached
        // and null is returned, so the next call tries again.
        return serviceCache.computeIfAbsent(inverterId, id -> {
            ConnectionDetails connectionDetails = inverter.getConnectionDetails();
            ModbusServiceInterface modbusService = null;
            if (connectionDetails instanceof ModbusRTUDetails) {
                // ModbusRTUService is prototype-scoped, so each inverter gets its own instance and
                // connection.
                ModbusRTUService modbusRTUService = context.getBean(ModbusRTUService.class);
                modbusRTUService.setInverter(inverter);
                modbusRTUService.initializeModbusService();
                modbusService = modbusRTUService;
            } else if (connectionDetails instanceof ModbusTCPDetails) {
                ModbusTCPService modbusTCPService = context.getBean(ModbusTCPService.class);
                modbusTCPService.setInverter(inverter);
                modbusTCPService.initializeModbusService();
                modbusService = modbusTCPService;
            }
            return modbusService;
        });
    }

    // Removes the cached service of the given inverter
    public void invalidateCache(Long inverterId) {
        // The removed service's connection is closed; a later lookup creates and opens a new one.
        ModbusServiceInterface removedService = serviceCache.remove(inverterId);
        if (removedService != null) {
            removedService.closeConnection();
        }
    }
}
