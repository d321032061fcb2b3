/*
 * Drives a Raspberry Pi digital output through Pi4J, using the device's relay meter number as the
 * output address. Each call opens a new Pi4J auto context and shuts it down in a finally block, so
 * no GPIO context is kept between calls. Reading the status creates the output and asks whether it
 * is on, and switching sets it and then holds it for 10 s. All other readings are constant zeros
 * or null, and refreshData does nothing.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;

import cz.ralvebex.sunny.domain.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpiGPIOController implements DeviceController {

    private static final Logger log = LoggerFactory.getLogger(RpiGPIOController.class);
    private final Device device;

    public RpiGPIOController(Device device) {
        this.device = device;
    }

    @Override
    public JsonNode getCurrentData() {
        return null;
    }

    @Override
    public float getCurrentConsumption() {
        return 0;
    }

    @Override
    public float getTotalConsumption() {
        return 0;
    }

    @Override
    public float getTodayConsumption() {
        return 0;
    }

    @Override
    public boolean getActualStatus() {
        Context pi4j = Pi4J.newAutoContext();
        try {
            // The relay meter number is the address passed to create.
            DigitalOutput heater = pi4j.dout().create(device.getRelayMeterNumber());
            return heater.isOn();
        } finally {
            // Runs even when create or isOn throws, so the context is shut down on every path.
            pi4j.shutdown();
        }
    }

    @Override
    public float getTemperature() {
        return 0;
    }

    @Override
    public boolean turnOnDevice() {
        // Returns true whenever no exception escapes, without reading the output back.
        Context pi4j = Pi4J.newAutoContext();
        try {
            DigitalOutput heater = pi4j.dout().create(device.getRelayMeterNumber());
            heater.on();
            try {
                // The output is held for 10 s before shutdown, and the calling thread blocks for that
                // whole time. An interrupt only shortens the wait; the result is still true, and the
                // interrupt flag is set again for the caller.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted while waiting after turning on the device: {}", e.getMessage(), e);
            }
        } finally {
            // Shutdown follows the 10 s wait, so the output is released only after the hold.
            pi4j.shutdown();
        }
        return true;
    }

    @Override
    public boolean turnOffDevice() {
        Context pi4j = Pi4J.newAutoContext();
        try {
            DigitalOutput heater = pi4j.dout().create(device.getRelayMeterNumber());
            heater.off();
            try {
                // Same 10 s hold and interrupt handling as turnOnDevice.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted while waiting after turning off the device: {}", e.getMessage(), e);
            }
        } finally {
            pi4j.shutdown();
        }
        return true;
    }

    @Override
    public void refreshData() {
        // nop
    }

    @Override
    public Device getControlledDevice() {
        return device;
    }
}
