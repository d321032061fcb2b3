/*
 * Builds and caches one controller per device id, choosing the Shelly controller class from the
 * device's control device name, and lists the accepted names. createDeviceController reuses a
 * cached controller only while its controlled Device still equals the given one; otherwise it
 * builds a new one inside ConcurrentHashMap.compute, so each id is replaced atomically.
 * removeControllerFromCache drops an entry so that the next create call builds a fresh controller.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.services.EventEntryManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class DeviceControllerFactory {

    /**
     * Keyed by device id and shared across all callers, the scheduled jobs and web requests alike,
     * so it is a ConcurrentHashMap.
     */
    private static final Map<Long, DeviceController> controllerCache = new ConcurrentHashMap<>();

    /**
     * A null control device name returns null before the cache is touched. The device id must not
     * be null, because ConcurrentHashMap rejects null keys.
     */
    public static DeviceController createDeviceController(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {

        // If Device has not controlled device, return null
        if (device.getControlDeviceName() == null) return null;

        return controllerCache.compute(device.getId(), (key, cachedController) -> {
            // Reuse depends on Device.equals, so a device that no longer compares equal to the
            // cached one gets a new controller in place of the old.
            if (cachedController != null && cachedController.getControlledDevice().equals(device)) {
                return cachedController;
            }

            ShellyController controller;
            // The match is case-sensitive on the trimmed name, so " Shelly1PM " selects
            // Shelly1PMController, while "shelly1pm" falls to the default case.
            switch (device.getControlDeviceName().trim()) {
                case "ShellyPlugS":
                    controller = new ShellyPlugSController(device, eventEntryManagerService, shellyRestService);
                    break;
                case "Shelly1":
                    controller = new Shelly1Controller(device, eventEntryManagerService, shellyRestService);
                    break;
                case "Shelly1PM":
                    controller = new Shelly1PMController(device, eventEntryManagerService, shellyRestService);
                    break;
                case "Shelly1PMPlus":
                    controller = new Shelly1PMPlusController(device, eventEntryManagerService, shellyRestService);
                    break;
                case "Shelly3EM":
                    controller = new Shelly3EMController(device, eventEntryManagerService, shellyRestService);
                    break;
                case "ShellyPro3":
                    controller = new ShellyPro3Controller(device, eventEntryManagerService, shellyRestService);
                    break;
                case "ShellyAddonDS18B20":
                    controller = new ShellyAddonDS18B20Controller(device, eventEntryManagerService, shellyRestService);
                    break;
                case "ShellyPro4PM":
                    controller = new ShellyPro4PMController(device, eventEntryManagerService, shellyRestService);
                    break;
                case "ShellyPro3EM":
                    controller = new ShellyPro3EMController(device, eventEntryManagerService, shellyRestService);
                    break;
                case "ShellyPMMini":
                    controller = new ShellyPMMini(device, eventEntryManagerService, shellyRestService);
                    break;
                case "ShellyPlusPlugS":
                    controller = new ShellyPlusPlugSController(device, eventEntryManagerService, shellyRestService);
                    break;
                case "ShellyDimmerGen3":
                    controller = new ShellyDimmerGen3Controller(device, eventEntryManagerService, shellyRestService);
                    break;

                default:
                    // Handle unsupported device types
                    controller = null;
            }
            // When compute's function returns null, ConcurrentHashMap removes any existing entry
            // for the id, so an unsupported name both returns null and drops an older cached
            // controller.
            return controller;
        });
    }

    /**
     * A new list is built on each call, so callers may change it freely. It holds the same twelve
     * names as the switch in createDeviceController, so a name added to one must be added to the
     * other.
     */
    public static List<String> getSmartDeviceList() {
        List<String> smartDeviceList = new ArrayList<>();
        smartDeviceList.add("ShellyPlugS");
        smartDeviceList.add("ShellyPlusPlugS");
        smartDeviceList.add("Shelly1");
        smartDeviceList.add("Shelly1PM");
        smartDeviceList.add("Shelly1PMPlus");
        smartDeviceList.add("Shelly3EM");
        smartDeviceList.add("ShellyPro3");
        smartDeviceList.add("ShellyAddonDS18B20");
        smartDeviceList.add("ShellyPro3EM");
        smartDeviceList.add("ShellyPMMini");
        smartDeviceList.add("ShellyPro4PM");
        smartDeviceList.add("ShellyDimmerGen3");
        return smartDeviceList;
    }

    /**
     * Has no effect if the id is not cached.
     */
    public static void removeControllerFromCache(Long id) {
        controllerCache.remove(id);
    }

}
