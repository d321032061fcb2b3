package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.domain.inverter.Inverter;

/**
 * Interface defining methods for writing/controlling operations on an inverter.
 * Implementations of this interface should provide specific functionality
 * for different communication types (Cloud, ModbusRTU, ModbusTCP, LocalAPI, etc.)
 */
public interface InverterWriteServiceInterface {

	/**
	 * Start battery charging
	 *
	 * @return true if charging was started successfully
	 */
	boolean startBatteryCharging();

	/**
	 * Start battery discharging
	 *
	 * @return true if discharging was started successfully
	 */
	boolean startBatteryDischarging();

	/**
	 * Stop battery discharging
	 *
	 * @return true if discharging was stopped successfully
	 */
	boolean stopBatteryDischarging();

	/**
	 * Set export limit
	 *
	 * @param exportLimit Export limit in watts
	 * @return true if export limit was set successfully
	 */
	boolean setExportLimit(int exportLimit);

	/**
	 * Stop battery charging
	 *
	 * @return true if charging was stopped successfully
	 */
	boolean stopBatteryCharging();

	/**
	 * Reset battery control to normal state
	 *
	 * @return true if battery was reset successfully
	 */
	boolean resetBatteryControl();

	/**
	 * Set the inverter for this service
	 *
	 * @param inverter The inverter to use
	 */
	void setInverter(Inverter inverter);
}
