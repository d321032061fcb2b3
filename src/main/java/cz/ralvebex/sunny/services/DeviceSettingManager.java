package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.DeviceSetting;

import java.util.ArrayList;

public interface DeviceSettingManager {
    void saveDeviceSetting(DeviceSetting deviceSetting);
    void deleteDeviceSetting(DeviceSetting deviceSetting);
    ArrayList<DeviceSetting> loadAll();
    /**
     * DeviceManagerService checks the active flag itself before calling this.
     */
    boolean evaluateDeviceSetting(DeviceSetting deviceSetting);
    void deleteDeviceSettingById(long id);
}
