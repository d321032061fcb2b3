/*
 * Declares setting and reading a dimmer level, with setLevel reporting success.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

public interface DimmerController {
    boolean setLevel(float level);
    float getLevel();
}
