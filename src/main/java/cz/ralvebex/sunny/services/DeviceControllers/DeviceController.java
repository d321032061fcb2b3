/*
 * Declares what every device controller offers: current JSON data, consumption, temperature and
 * relay status, switching on or off, refreshing data, and the Device it controls.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;

public interface DeviceController {
    JsonNode getCurrentData();

    float getCurrentConsumption();

    float getTotalConsumption();

    float getTodayConsumption();

    boolean getActualStatus();

    float getTemperature();

    boolean turnOnDevice();

    boolean turnOffDevice();

    void refreshData();

    Device getControlledDevice();
}
