/*
 * Returns every device from DeviceManagerService at GET /getdevices. It does so only when the
 * token query parameter exactly equals the configured sunny.api.token property.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.services.DeviceManagerService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GetDevicesController {

    @Autowired
    private DeviceManagerService deviceManagerService;

    @Value("${sunny.api.token}")
    private String apiToken;

    @GetMapping("/getdevices")
    public List<Device> getDevices(@RequestParam(required=false) String token) {
        // Check if the token is correct and return the device data if it is
        if (token != null && token.equals(apiToken)) {
            return deviceManagerService.loadAll();
        }
        // A missing or non-matching token returns null instead of the device list.
        return null;
    }
}
