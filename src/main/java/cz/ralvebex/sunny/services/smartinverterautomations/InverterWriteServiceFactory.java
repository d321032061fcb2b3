package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.domain.inverter.CloudApiDetails;
import cz.ralvebex.sunny.domain.inverter.ConnectionDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusRTUDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class InverterWriteServiceFactory {
	private final ApplicationContext context;
	/**
	 * Static, so the cache is shared by every factory instance and lasts as long as the class is
	 * loaded. It holds one service per inverter id.
	 */
	private static final ConcurrentHashMap<Long, InverterWriteServiceInterface> writeServiceCache = new ConcurrentHashMap<>();
	public final InverterRepository inverterRepository;

	@Autowired
	public InverterWriteServiceFactory(ApplicationContext context, InverterRepository inverterRepository) {
		this.context = context;
		this.inverterRepository = inverterRepository;
	}

	/**
	 * Get or create an InverterWriteServiceInterface for the specified inverter
	 * based on the inverter's communication type.
	 *
	 * @param inverterId The ID of the inverter
	 * @return The InverterWriteServiceInterface for the inverter
	 */
	public InverterWriteServiceInterface getInverterWriteService(Long inverterId) {
		// computeIfAbsent builds the service at most once per id. An unknown id throws from
		// findById, and nothing is cached for it.
		return writeServiceCache.computeIfAbsent(inverterId, id -> createWriteService(inverterRepository.findById(id).orElseThrow()));
	}

	/**
	 * Create a new InverterWriteServiceInterface based on the inverter's
	 * communication type.
	 *
	 * @param inverter The inverter
	 * @return A new InverterWriteServiceInterface
	 */
	private InverterWriteServiceInterface createWriteService(Inverter inverter) {
		ConnectionDetails details = inverter.getConnectionDetails();

		// Select appropriate service based on manufacturer and connection details type
		InverterWriteServiceInterface writeService;

		switch (inverter.getInverterManufacturer()) {
		case Solax -> {
			if (details instanceof LocalAPIDetails) {
				// For SolaX LocalAPI connections, use InverterWriteServiceAPI
				writeService = context.getBean(InverterWriteServiceAPI.class);
			} else if (details instanceof ModbusRTUDetails || details instanceof ModbusTCPDetails) {
				// For SolaX Modbus connections, use InverterWriteServiceModbus
				writeService = context.getBean(InverterWriteServiceModbus.class);
			} else if (details instanceof CloudApiDetails) {
				// For SolaX Cloud connections, use InverterWriteServiceAPI
				writeService = context.getBean(InverterWriteServiceAPI.class);
			} else {
				throw new IllegalArgumentException("Unsupported connection details type for Solax: " + details.getClass().getName());
			}
		}
			default -> throw new IllegalArgumentException("Unsupported manufacturer: " + inverter.getInverterManufacturer());
		}

		// Set the inverter in the service
		writeService.setInverter(inverter);

		return writeService;
	}

	/**
	 * Update the cache when an inverter is updated.
	 *
	 * @param inverter The updated inverter
	 */
	public void updateWriteServiceCache(Inverter inverter) {
		// Builds the service from the passed object, so its unsaved state, connection type
		// included, takes effect. The replacement drops any workmode saved by the old instance.
		InverterWriteServiceInterface writeService = createWriteService(inverter);
		// Calling setInverter again reloads the mapping a second time.
		writeService.setInverter(inverter);
		writeServiceCache.put(inverter.getId(), writeService);
	}

	/**
	 * Remove a writeService from the cache when an inverter is deleted.
	 *
	 * @param id The ID of the inverter to remove
	 */
	public void removeWriteServiceFromCache(Long id) {
		// A later getInverterWriteService for this id reloads it from the repository.
		writeServiceCache.remove(id);
	}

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
