package cz.ralvebex.sunny.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class LanScannerService {

    private final DataCollectorInverterSolaxApi dataCollectorInverter;

    private final SunnyConfigurationService sunnyConfigurationService;

    private final static Logger logger = LoggerFactory.getLogger(LanScannerService.class);

    private final AtomicBoolean correctIpFound = new AtomicBoolean(false);

    private final static Logger log = LoggerFactory.getLogger(LanScannerService.class);
    private final DataCollectorInverterSolaxApi dataCollectorInverterSolaxApi;
    private final EventEntryManagerService eventEntryManagerService;

    private final ThreadPoolTaskExecutor taskExecutor;

    private final InverterManagerService inverterManagerService;

    private String finalIP;


    @Autowired
    public LanScannerService(SunnyConfigurationService sunnyConfigurationService, DataCollectorInverterSolaxApi dataCollectorInverter, EventEntryManagerService eventEntryManagerService, DataCollectorInverterSolaxApi dataCollectorInverterSolaxApi, @Qualifier("lanScanExecutor") ThreadPoolTaskExecutor taskExecutor, InverterManagerService inverterManagerService) {
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.dataCollectorInverter = dataCollectorInverter;
        this.eventEntryManagerService = eventEntryManagerService;
        this.dataCollectorInverterSolaxApi = dataCollectorInverterSolaxApi;
        this.taskExecutor = taskExecutor;
        this.inverterManagerService = inverterManagerService;
    }

    @Async
    public void initialScan() {

        // The scan runs only when no inverter is stored yet, so it happens once on a fresh
        // installation.
        if (!inverterManagerService.loadAll().isEmpty()) {
            return;
        }

        logger.info("LAN SCANNER: No inverter found. Doing initial scan of the local network. This might take few minutes.");
        CompletableFuture<String> inverterIpFuture = scanLocalNetwork();
        String inverterIp = "";
        try {
            // When nothing is found, on failure or interruption inverterIp stays "", and the version 2
            // fallback below is then tried against an empty address.
            inverterIp = Objects.requireNonNullElse(inverterIpFuture.get(), "");
        } catch (ExecutionException e) {
            logger.info("LAN SCANNER: Initial scan of the local network failed: {}", e.getMessage());
        } catch (InterruptedException e) {
            logger.info("LAN SCANNER: Initial scan of the local network interrupted.");
        }
        logger.info("LAN SCANNER: IP address found: {}", inverterIp);
        logger.info("LAN SCANNER: Trying to identify solax dongle SN from Wi-Fi networks.");
        String localPassword = "";
        try {
            boolean connectionWorking = false;
            String response = "";

            List<String> networks = scanNetworks();
            if (networks != null && !networks.isEmpty()) {
                for (String network : networks) {
                    logger.info("LAN SCANNER: Trying network: {}", network);
                    // SSIDs like "Wifi_ABC123" yield "ABC123"; the part after "Wifi_" must be
                    // uppercase letters or digits and longer than 5 characters to be tried as the
                    // dongle password. Names starting with "Wifi_SC" are skipped.
                    if (network.startsWith("Wifi_") && !network.startsWith("Wifi_SC")) {
                        String networkName = network.substring(5);
                        if (networkName.matches("[A-Z0-9]+") && networkName.length() > 5) {
                            // The version 3 check uses the IP that scanLocalNetwork saved in
                            // settings, not the local inverterIp variable.
                            response = dataCollectorInverterSolaxApi.callSolaxInverter(sunnyConfigurationService.getSetting("solax_local_ip_address"), networkName, "ReadRealTimeData");
                            // A reply holding a "Data" array counts as a working login; the loop
                            // does not stop, so a later matching SSID overwrites localPassword and
                            // response.
                            if (response.contains("\"Data\":[")) {
                                float systemSize = extractSystemSize(response);
                                sunnyConfigurationService.saveSetting("total_panel_power_installed", String.valueOf(systemSize));
                                localPassword = networkName;
                                inverterIp = sunnyConfigurationService.getSetting("solax_local_ip_address");
                                eventEntryManagerService.raiseEvent("LAN SCANNER: Initial scan of the local network done. Found Solax inverter version 3 dongle SN: " + networkName + " - connection working.", EventEntry.EventType.INFO, 60);
                                logger.info("LAN SCANNER: Wi-Fi dongle seems to be version 3, found working password and saving to database.");
                                connectionWorking = true;
                            }
                        }
                    }
                }
            }
            // If no SSID password worked, the version 2 default password "admin" is tried on the
            // scanned IP.
            if (!connectionWorking) {
                response = dataCollectorInverterSolaxApi.callSolaxInverter(inverterIp, "admin", "ReadRealTimeData");
                if (response.contains("\"Data\":[")) {
                    float systemSize = extractSystemSize(response);
                    sunnyConfigurationService.saveSetting("total_panel_power_installed", String.valueOf(systemSize));
                    localPassword = "admin";
                    eventEntryManagerService.raiseEvent("LAN SCANNER: Initial scan of the local network done. Found Solax inverter with version 2 dongle - connection working.", EventEntry.EventType.INFO, 60);
                    logger.info("LAN SCANNER: Wi-Fi dongle seems to be version 2, found working password and saving to database.");
                    connectionWorking = true;
                }
            }
            if (!connectionWorking) {
                eventEntryManagerService.raiseEvent("LAN SCANNER: Initial scan of the local network done. No working connection found. You have to set the local dongle password manually.", EventEntry.EventType.WARNING, 60);
                logger.info("LAN SCANNER: No working connection found.");
            } else {
                // response here is always the last successful reply, which is what the serial
                // number is read from.
                String inverterSerialNumber = extractSerialNumber(response);
                Inverter inverter = new Inverter();
                inverter.setInverterName("Solax Inverter");
                inverter.setActive(true);
                inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
                inverter.setInverterSerialNumber(inverterSerialNumber);

                LocalAPIDetails apiDetails = new LocalAPIDetails();
                apiDetails.setCommunicationType(Inverter.CommunicationType.LocalAPI);
                apiDetails.setIp(String.valueOf(inverterIp));
                apiDetails.setLocalPassword(localPassword);

                // A new Inverter has no connection details yet, so the local API details set here
                // are the ones saved.
                if (inverter.getConnectionDetails() == null) {
                    inverter.setConnectionDetails(apiDetails);
                }
                inverterManagerService.saveInverter(inverter);

            }

        } catch (Exception e) {
            // Any failure after the IP scan, including Wi-Fi listing and saving, is reported under
            // this Wi-Fi message.
            eventEntryManagerService.raiseEvent("LAN SCANNER: Error while trying to get all Wi-Fi networks: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }
    }

    @Async
    public CompletableFuture<String> scanLocalNetwork() {
        String firstTwoNumbers = "192.168.";
        String thirdNumber = "0";
        String localIpAddress = getLocalIpAddress();
        if (localIpAddress == null || localIpAddress.isEmpty() || localIpAddress.startsWith("172.1")) {
            logger.info("LAN SCANNER: No local IP address found. Trying range 192.168.0.1 - 255");
            localIpAddress = "192.168.0.1";
        }

        int port = 80;
        int timeout = 300;

        // Split the IP address into four parts
        String[] octets = localIpAddress.split("\\.");
        // With fewer than three octets the defaults "192.168." and "0" stay, and the joined IP
        // then holds a double dot such as "192.168..0.1".
        if (octets.length > 2) {
            firstTwoNumbers = octets[0] + "." + octets[1];
            thirdNumber = octets[2];
        } else {
            logger.info("LAN SCANNER: Invalid IP address format");
        }
        logger.info("Local IP Range: {}.{}.0-255", firstTwoNumbers, thirdNumber);

        boolean reset = false;

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int j = -1; j <= 255 && !correctIpFound.get() && !Thread.currentThread().isInterrupted(); j++) {

            int iprange = j;
            if (j == 255 && reset) {
                break;
            }
            if (!reset) {
                iprange = Integer.parseInt(thirdNumber);
            }

            logger.info("LAN SCANNER: Scanning range: {}.{}.0-255", firstTwoNumbers, iprange);
            for (int i = 0; i <= 255 && !correctIpFound.get(); i++) {
                String ip = firstTwoNumbers + "." + iprange + "." + i;
                try {
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        // The flag is checked again inside the task because tasks queued before a
                        // hit still run; this skips the socket probe once another task has
                        // matched.
                        if (!correctIpFound.get() && isPortOpen(ip, port, timeout)) {
                            String result = dataCollectorInverter.callSolaxInverter(ip, "test", "ReadRealTimeData");
                            // A reply containing message:"failed" to the password "test" is taken
                            // as proof that a Solax API answered on this host.
                            if (result != null && result.contains("message:\"failed\"")) {
                                // finalIP is written from pool threads and read after allOf
                                // completes; correctIpFound is set last, so readers that see the
                                // flag also see the saved IP.
                                finalIP = ip;
                                sunnyConfigurationService.saveSetting("solax_local_ip_address", ip);
                                eventEntryManagerService.raiseEvent("Found Solax inverter at IP: " + finalIP, EventEntry.EventType.INFO, 60);
                                correctIpFound.set(true);
                            }

                        }
                    }, taskExecutor);
                    futures.add(future);
                } catch (TaskRejectedException e) {
                    logger.info("LAN SCANNER: Task rejected, probably too many tasks running.");
                }
                //wait 5ms here
                try {
                    // The 5 ms pause throttles submission to at most about 200 tasks per second
                    // per pass, so the executor queue grows slowly.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (correctIpFound.get()) {
                break;
            }
            reset = true;

            if (taskExecutor != null) {
                int queueSize = taskExecutor.getQueueSize();

                // Before the next third octet is started, this waits until the executor queue
                // holds 20 tasks or fewer, so queued probes never pile up across ranges.
                while (queueSize > 20) {
                    try {
                        logger.info("LAN SCANNER: Number of tasks waiting in the queue: " + queueSize);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    queueSize = taskExecutor.getQueueSize();
                }
            }
        }
        // The returned future completes only after every submitted probe finishes, and it yields
        // null when nothing matched or any probe threw.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> {
                    if (correctIpFound.get()) {
                        return finalIP;
                    } else {
                        return null;
                    }
                })
                .exceptionally(e -> {
                    return null;
                });



    }

    /**
     * An open port means only that a TCP connect succeeded within timeout milliseconds; any
     * IOException counts as closed.
     */
    private boolean isPortOpen(String ip, int port, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), timeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first non-loopback address whose text holds a dot, in interface order, or null
     * if none is found or enumeration fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface iface = interfaces.nextElement();
                for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress() && addr.getHostAddress().contains(".")) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns SSIDs sorted by signal, strongest first; on other operating systems the list is
     * empty. Only the wlan0 interface is scanned on Linux.
     */
    public List<String> scanNetworks() throws Exception {
        List<String> networks = new ArrayList<>();

        if (isLinux()) {
            logger.info("LAN SCANNER: Scanning Wi-Fi networks on Linux");
            String[] command = {
                    "/bin/bash",
                    "-c",
                    "iwlist wlan0 scan | awk '/Quality/ {split($1, a, \"[=:]\"); q=a[2]} /ESSID/ {print q \" \" $1}' | sort -nr | cut -d\" \" -f2-"
            };

            Process process = Runtime.getRuntime().exec(command);

            // Get the stdout
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info("LAN SCANNER: Found Wi-Fi network: {}", line);
                    // Only quoted, non-empty ESSIDs are kept, so hidden networks are left out.
                    Pattern pattern = Pattern.compile("ESSID:\"([^\"]+)\"");
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        networks.add(matcher.group(1));
                        logger.info("LAN SCANNER: Found network: {}", matcher.group(1));
                    }
                }
            }

            // Get the stderr
            try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String errorLine;
                while ((errorLine = errorReader.readLine()) != null) {
                    logger.info("LAN SCANNER: Error: {}", errorLine);
                }
            }
        }

        if (isWindows()) {
            logger.info("LAN SCANNER: Scanning Wi-Fi networks on Windows");
            List<Network> tempNetworks = new ArrayList<>();

            String command = "netsh wlan show networks mode=Bssid";
            Process process = Runtime.getRuntime().exec(command);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                String currentSSID = null;
                int currentStrength;

                while ((line = reader.readLine()) != null) {
                    logger.info("LAN SCANNER: WiFi Processing line: {}", line);
                    if (line.trim().startsWith("SSID")) {
                        // hidden networks have no name after the colon
                        String[] parts = line.trim().split(":");
                        // With no text after the colon the previous SSID is kept, so the following
                        // Signal lines are attached to that earlier name.
                        String splitLine = parts.length > 1 ? parts[1] : null;
                        if (splitLine != null) {
                            currentSSID = splitLine.trim().replace("\"", "");
                        }
                    } else if (line.contains("Signal")) {
                        // Each Signal line adds one entry, so an SSID with several BSSIDs appears
                        // once per access point.
                        String strengthStr = line.trim().split(":")[1].trim().replace("%", "");
                        currentStrength = Integer.parseInt(strengthStr);
                        tempNetworks.add(new Network(currentSSID, currentStrength));
                        logger.info("LAN SCANNER: Found network: {}", currentSSID);
                    }
                }
            } catch (IOException e) {
                logger.info("LAN SCANNER: Error while scanning Wi-Fi networks: {}", e.getMessage());
            }

            // Strongest networks come first, so nearby dongles are tried before distant ones.
            tempNetworks.sort(Comparator.comparingInt(Network::getSignalStrength).reversed());

            for (Network network : tempNetworks) {
                networks.add(network.getSSID());
            }

            for (String ssid : networks) {
                logger.info(ssid);
            }
        }

        return networks;
    }


    public boolean isLinux() {
        String OS = System.getProperty("os.name").toLowerCase();
        logger.info("LAN SCANNER: OS: {}", OS);
        return (OS.contains("linux"));
    }

    public boolean isWindows() {
        String OS = System.getProperty("os.name").toLowerCase();
        logger.info("LAN SCANNER: OS: {}", OS);
        // "win" also matches other names containing it, such as "darwin".
        return (OS.contains("win"));
    }

    public float extractSystemSize(String input) {
        // Matches the first Information value only when it has a decimal point, e.g.
        // "Information":[5.000,... gives 5.0.
        Pattern pattern = Pattern.compile("\"Information\":\\[(\\d+\\.\\d+),");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return Float.parseFloat(matcher.group(1));
        }
        // 10 is returned when no decimal system size is found in the reply.
        return 10;
    }

    public String extractSerialNumber(String input) {
        ObjectMapper mapper = JsonMapper.builder()
                .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
                .build();
        try {
            JsonNode jsonResponseWhole = mapper.readTree(input);
            JsonNode informationNode = jsonResponseWhole.path("Information");
            String inverterSN = "";

            if (!informationNode.isArray()) {

                return "";

            }
            // the serial number's position in Information depends on whether "type" is textual
            if (jsonResponseWhole.path("type").isTextual()) {

                inverterSN = informationNode.get(3).textValue();

            } else {
                inverterSN = informationNode.get(2).textValue();
            }
            return inverterSN;
        } catch (IOException e) {
            logger.error("LAN SCANNER: Error while parsing JSON response: {}", e.getMessage());
            return "";
        }

    }

    public static class Network {
        private final String SSID;
        private final int signalStrength;

        public Network(String SSID, int signalStrength) {
            this.SSID = SSID;
            this.signalStrength = signalStrength;
        }

        public String getSSID() {
            return SSID;
        }

        public int getSignalStrength() {
            return signalStrength;
        }
    }
}
