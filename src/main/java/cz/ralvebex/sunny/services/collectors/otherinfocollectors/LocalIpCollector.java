/*
 * Works out the machine's local IPv4 address every 100 seconds, measured from the end of the
 * previous run, and saves it as info data under local_ip_address. The address is resolved in order
 * of priority: first the HOST_IP environment variable, then the first IPv4 address on an up,
 * non-loopback interface, then InetAddress.getLocalHost. Failures are reported as ERROR events
 * through the event manager rather than thrown, and collectData always returns an empty map.
 */
package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class LocalIpCollector extends DataCollectorAbstractService {

    private final EventEntryManagerService eventEntryManagerService;

    public LocalIpCollector(InfoDataManagerService infoDataManagerService, EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);
        this.eventEntryManagerService = eventEntryManagerService;
    }

    @Scheduled(fixedDelay = 100000)
    public void scheduledCollection() {
        collectData();
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        try {
            // Only the last fallback, getLocalHost, throws a checked exception; the first two
            // steps return a value or move on.
            String localIpAddress = resolveLocalIpAddress();

            // Create an instance of InfoData
            InfoData infoData = new InfoData("local_ip_address", localIpAddress, "", 880000);

            // Save infoData by the superclass method
            saveinfodata(infoData);
        } catch (Exception e) {
            // When resolving fails, an ERROR event is raised and nothing is saved for this run.
            eventEntryManagerService.raiseEvent("LOCAL IP COLLECTING: There was an issue with collecting local IP address: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }

        return new HashMap<>();
    }

    private String resolveLocalIpAddress() throws UnknownHostException {
        // Priority 1: read from environment variable HOST_IP
        String envHostIp = System.getenv("HOST_IP");
        // An empty HOST_IP counts as unset, so the lookup moves on to scanning the interfaces.
        if (envHostIp != null && !envHostIp.isEmpty()) {
            return envHostIp;
        }

        // Priority 2: try to detect via NetworkInterface scanning
        String detectedIpAddress = getDetectedLocalIpAddress();
        // Null means the scan found no suitable address or failed.
        if (detectedIpAddress != null && !detectedIpAddress.isEmpty()) {
            return detectedIpAddress;
        }

        // Priority 3: fallback to InetAddress
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Returns the first IPv4 address of the first up, non-loopback interface, in the order the OS
     * lists them, or null. A scan error is reported as an event and also returns null, so the
     * caller still tries getLocalHost.
     */
    private String getDetectedLocalIpAddress() {
        try {
            // Iterate over all network interfaces
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                // Skip loopback and interfaces that are down
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        // IPv6 addresses are skipped, so an interface that has only IPv6 addresses
                        // contributes nothing.
                        if (address instanceof Inet4Address) {
                            // Return first IPv4 address of a non-loopback interface
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("LOCAL IP COLLECTING: Error scanning network interfaces: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }
        return null;
    }
}
