/*
 * Talks Modbus TCP to an inverter through a j2mod master, building the connection from the
 * inverter's connection details. Reads scan input or holding registers in 100-register chunks,
 * with retries and pauses. Writes send one or several holding registers, retrying on network
 * errors. The inverter set through setInverter is read by every connect and by the reboot. The
 * master field is opened lazily whenever a read or write finds it null or disconnected. When a
 * chunk or a write fails every network attempt, the code asks the dongle to restart with an HTTP
 * form POST, at most once per hour.
 */
package cz.ralvebex.sunny.services.modbus;

import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.services.EventEntryManagerService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Service for Modbus TCP communication with the inverter.
 * Uses the j2mod ModbusTCPMaster.
 */
@Service
@Scope("prototype")
public class ModbusTCPService implements ModbusServiceInterface {
    private static final Logger log = LoggerFactory.getLogger(ModbusTCPService.class);
    /**
     * Highest start address the chunk loop will request. With 100 registers per request, the loop
     * starts chunks at 0, 100, 200 and 300, giving up to 400 values when every chunk returns 100.
     */
    private static final int INPUT_REGISTERS_MAX = 300;
    private static final int HOLDING_REGISTERS_MAX = 300;
    /**
     * Size of every chunk request, and also the number of placeholder entries added when a chunk
     * is rejected.
     */
    private static final int REGISTERS_PER_REQUEST = 100;
    
    // Configuration for retry and communication stability
    private static final int SOCKET_TIMEOUT_MS = 3000;       // Socket timeout
    /**
     * Pause after every successful or rejected chunk and before each fallback range, so a full
     * four-chunk scan takes at least four seconds.
     */
    private static final int SLEEP_BETWEEN_READS_MS = 1000;  // Pause between chunk reads
    /**
     * Wait between failed network attempts. For reads it is skipped after the last attempt, so a
     * chunk failing all three attempts costs two waits (10 s) plus socket timeouts.
     */
    private static final int RETRY_DELAY_MS = 5000;          // Wait before retry
    /**
     * Total attempts per chunk, not retries after the first: the loop runs attempts 1, 2 and 3.
     */
    private static final int MAX_RETRIES = 3;                // Max number of retry attempts for a single read

    /**
     * 60 × 60 × 1000 ms; compared against lastRebootTimestamp.
     */
    private static final long REBOOT_COOLDOWN_MS = 3600000; // 1 hour cooldown

    /**
     * Raises the events shown for open failures, fatal reads, failed writes, test-mode writes and
     * reboot outcomes.
     */
    private final EventEntryManagerService eventEntryManagerService;

    /**
     * Must be set before any connect or reboot. Its connection details are cast to
     * ModbusTCPDetails on each use.
     */
    private Inverter inverter;
    /**
     * Null until the first initialization, and set back to null by the reboot so the next read or
     * write reopens it.
     */
    private ModbusTCPMaster tcpMasterConnection;
    
    // Memory of last hardware reboot attempt
    private long lastRebootTimestamp = 0;

    /**
     * Prototype scope gives each injection point its own instance, so the connection, inverter and
     * reboot timestamp are not shared between instances.
     */
    @Autowired
    public ModbusTCPService(
            final EventEntryManagerService eventEntryManagerService
    ) {
        this.eventEntryManagerService = eventEntryManagerService;
    }

    /**
     * A null inverter, details of another type or an unreachable host is caught, logged and raised
     * as an event instead of thrown. The field then still holds the previous master, disconnected
     * if it had been open. Callers learn of failure only by rechecking isConnected().
     */
    @Override
    public void initializeModbusService() {
        try {
            ModbusTCPDetails modbusTCPDetails = ((ModbusTCPDetails) this.inverter.getConnectionDetails());
            int tcpPort = modbusTCPDetails.getPort();
            String tcpIpAddress = modbusTCPDetails.getIp();
            log.info("Opening Modbus TCP connection to {}:{}", tcpIpAddress, tcpPort);
        
            // Close any existing connection before opening a new one
            if (tcpMasterConnection!=null && tcpMasterConnection.isConnected()) {
                tcpMasterConnection.disconnect();
            }
            // Open the connection
            tcpMasterConnection = openConnection(tcpIpAddress, tcpPort);
        } catch (Exception e) {
            log.error("Error when opening Modbus TCP connection: {}", e.getMessage());
            eventEntryManagerService.raiseEvent("MODBUS: Error when opening TCP connection - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }
    }
    
    /**
     * j2mod's own retries and reconnects are turned off and the timeout is 3 s, so each failed
     * request reaches the caller's retry loop at once. connect() throws if the host is
     * unreachable. This method does not touch the field.
     */
    public ModbusTCPMaster openConnection(String tcpIpAddress, int tcpPort) throws Exception {
        ModbusTCPMaster master = new ModbusTCPMaster(tcpIpAddress, tcpPort);
        master.setTimeout(SOCKET_TIMEOUT_MS);
        master.setRetries(0); // We handle retries manually for better control/logging
        master.setReconnecting(false); // We manage reconnecting manually
        master.connect();
        return master;
    }

    /**
     * Soft refresh of the TCP connection during active readings (do NOT send any commands/reboots!)
     */
    public void refreshConnection() {
        try {
            // This is a full disconnect and reopen through initializeModbusService. That method
            // catches its own exceptions, so this catch only covers anything thrown outside its
            // try block.
            log.debug("Refreshing Modbus TCP connection (Full Re-Init).");
            initializeModbusService();
        } catch (Exception e) {
            log.error("Error when refreshing Modbus TCP connection: {}", e.getMessage());
        }
    }

    /**
     * The field keeps the disconnected master. Later reads and writes see isConnected() false and
     * reopen it.
     */
    @Override
    public synchronized void closeConnection() {
        if (tcpMasterConnection != null) {
            tcpMasterConnection.disconnect();
        }
    }

    /**
     * Always returns null; the TCP path never builds transactions through this method.
     */
    @Override
    public ModbusTransaction createModbusTransaction(SerialConnection serialConnection, int timeout) {
        // Not used for TCP, but required by the interface
        return null;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // READ OPERATIONS
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public synchronized ArrayList<Integer> readAllInputRegisters() {
        // Synchronized with the other reads and writes on this instance, so a chunk loop and a
        // write never share the socket at the same time.
        return readRegistersWithRetry(true, INPUT_REGISTERS_MAX);
    }

    @Override
    public synchronized ArrayList<Integer> readAllHoldingRegisters() {
        // Same chunk loop, reading holding registers. Only this path runs the fallback re-read
        // after a rejected chunk.
        return readRegistersWithRetry(false, HOLDING_REGISTERS_MAX);
    }

    // Generic read function with retries and slower polling
    private ArrayList<Integer> readRegistersWithRetry(boolean isInput, int maxRegisters) {
        // Lazy connect: one reopen attempt. If it is still down, an empty list tells the caller to
        // skip this cycle, and no reboot is tried here.
        if (tcpMasterConnection==null || !tcpMasterConnection.isConnected()) {
            log.info("TCP connection is null or disconnected. Re-initializing before read...");
            initializeModbusService();
            if (tcpMasterConnection == null || !tcpMasterConnection.isConnected()) {
                log.warn("Still cannot connect. Dongle might be rebooting. Skipping this cycle.");
                return new ArrayList<>();
            }
        }
        
        // Values are appended in address order, so index i is register i as long as every chunk
        // adds exactly REGISTERS_PER_REQUEST entries.
        ArrayList<Integer> registerValues = new ArrayList<>();
        int currentAddress = 0;
        // Set when the inverter rejects a chunk; the scan continues with the next chunk.
        boolean chunkRejected = false;

        // We read until we reach the target max
        while (currentAddress <= maxRegisters) {
            // Set by a good read or a rejection; it stays false only when every attempt hit a
            // network error.
            boolean chunkReadSuccess = false;
            
            for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
                try {
                    log.debug("Reading {} registers from {} to {} (Attempt {}/{})", isInput ? "input" : "holding", currentAddress, currentAddress + REGISTERS_PER_REQUEST - 1, attempt, MAX_RETRIES);
                    
                    // Both calls use the facade's default unit id, unlike the writes, which pass 1
                    // explicitly.
                    Object[] result = isInput ? 
                        tcpMasterConnection.readInputRegisters(currentAddress, REGISTERS_PER_REQUEST) : 
                        tcpMasterConnection.readMultipleRegisters(currentAddress, REGISTERS_PER_REQUEST);
                    
                    for (Object reg : result) {
                        // The holding-register result is cast too; this works because j2mod's
                        // Register extends InputRegister.
                        InputRegister inputRegister = (InputRegister) reg;
                        registerValues.add(inputRegister.getValue());
                    }
                    
                    chunkReadSuccess = true;
                    // The address moves only after a good read, so a retry asks for the same chunk
                    // again.
                    currentAddress += REGISTERS_PER_REQUEST;
                    
                    // SLOW POLLING: Respect the dongle's limit
                    Thread.sleep(SLEEP_BETWEEN_READS_MS);
                    break; // Exit the retry loop for this chunk
                
                } catch (InterruptedException ie) {
                    // Interrupted in the pause after a successful read: the partial list is
                    // returned and the interrupt flag is restored for the caller.
                    Thread.currentThread().interrupt();
                    return registerValues;

                } catch (ModbusSlaveException mse) {
                    // The dongle works, but the inverter rejected the register request.
                    // The chunk is filled with -1 and reading continues with the next chunk.
                    log.warn("Inverter rejected read at {}: {} (Dongle is OK). Marking the chunk unread.", currentAddress, mse.getMessage());
                    // The placeholders keep later chunks at their own indices. For example, a
                    // rejection at 100 fills indices 100–199, and the chunk read next still lands
                    // at 200.
                    registerValues.addAll(Collections.nCopies(REGISTERS_PER_REQUEST, UNREAD_REGISTER));
                    currentAddress += REGISTERS_PER_REQUEST;
                    // Triggers the fallback re-read after the loop, for holding scans only.
                    chunkRejected = true;
                    // Counted as handled, so a rejection never reaches the fatal path or the
                    // reboot.
                    chunkReadSuccess = true;
                    try {
                        Thread.sleep(SLEEP_BETWEEN_READS_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return registerValues;
                    }
                    break; // Exit retry loop, move to the next chunk
                    
                } catch (Exception e) {
                    // Log as warning instead of spamming stack traces
                    log.warn("Network exception during read chunk at address {} (Attempt {}/{}): {}", currentAddress, attempt, MAX_RETRIES, e.getMessage());
                    // Reopens after every network failure, including the last attempt, so the next
                    // chunk or call starts on a fresh socket. If the reopen fails, the next
                    // attempt simply throws again.
                    refreshConnection(); 
                    
                    // Attempts 1 and 2 wait 5 s before retrying; attempt 3 goes straight on to the
                    // fatal check.
                    if (attempt < MAX_RETRIES) {
                        try {
                            Thread.sleep(RETRY_DELAY_MS);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return registerValues;
                        }
                    }
                }
            }
            
            if (!chunkReadSuccess) {
                // The scan stops here. The returned list holds only chunks before this address, so
                // callers can get fewer values than a full scan.
                log.error("Fatal: Could not read chunk at address {} after {} retries.", currentAddress, MAX_RETRIES);
                eventEntryManagerService.raiseEvent("MODBUS: Fatal error reading " + (isInput ? "input" : "holding") + " registers at " + currentAddress, EventEntry.EventType.ERROR, 60);
                // Subject to the one-hour cooldown, so this may only log a warning.
                executeHardwareRebootHack();
                break; // Exit the main while loop
            }
        }

        // If a holding-register chunk was rejected, re-read the fallback ranges in smaller requests.
        if (chunkRejected && !isInput) {
            readHoldingFallbackRanges(registerValues);
        }
        return registerValues;
    }

    /**
     * Each entry of HOLDING_FALLBACK_RANGES is read as {start, count}. A range is re-read in one
     * smaller request and written back into the list in place.
     */
    private void readHoldingFallbackRanges(ArrayList<Integer> registerValues) {
        for (int[] range : HOLDING_FALLBACK_RANGES) {
            int start = range[0];
            int count = range[1];
            // A range is skipped when it runs past the end of the list (for example after an early
            // stop) or when its first slot already holds a value. Only that first slot is checked.
            if (start + count > registerValues.size() || registerValues.get(start) != UNREAD_REGISTER) continue;
            try {
                Thread.sleep(SLEEP_BETWEEN_READS_MS);
                Register[] values = tcpMasterConnection.readMultipleRegisters(start, count);
                for (int i = 0; i < count; i++) {
                    // Overwrites the placeholders in place, so indices still match register
                    // addresses.
                    registerValues.set(start + i, values[i].getValue());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Stops the remaining ranges and keeps whatever was already filled.
                return;
            } catch (Exception e) {
                // Keep the range unread and continue with the remaining fallback ranges.
                log.warn("Small holding read at {} ({} registers) failed: {}", start, count, e.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // WRITE OPERATIONS 
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public synchronized boolean writeSingleRegister(int registerAddress, int registerValue, boolean testMode, int maxRetries) {
        // Test mode returns true without touching the connection, so the caller sees the same
        // result as a real write.
        if (testMode) {
            eventEntryManagerService.raiseEvent("WRITE REGISTER: Test mode, not writing register", EventEntry.EventType.WARNING, 0);
            return true;
        }
        
        // Same lazy connect as the reads, but a write reports false instead of an empty list.
        if (tcpMasterConnection==null || !tcpMasterConnection.isConnected()) {
            initializeModbusService();
            if (tcpMasterConnection==null || !tcpMasterConnection.isConnected()) {
                log.warn("Cannot write, connection unavailable.");
                return false;
            }
        }

        SimpleRegister singleRegister = new SimpleRegister(registerValue);
        
        // maxRetries counts retries after the first attempt. maxRetries 2 gives attempts 1–3; 0
        // gives one attempt, then the event and reboot path.
        for (int attempt = 1; attempt <= maxRetries + 1; attempt++) {
            try {
                // Sent to unit id 1; a response carrying an exception code surfaces as
                // ModbusSlaveException.
                tcpMasterConnection.writeSingleRegister(1, registerAddress, singleRegister);
                return true; // Success
                
            } catch (ModbusSlaveException mse) {
                // Inverter rejected the register; writes rejected by the inverter are not retried.
                log.warn("Inverter rejected write to register {}: {} (Dongle is OK)", registerAddress, mse.getMessage());
                return false;
                
            } catch (Exception e) {
                // Network exception (e.g. Connection reset).
                log.warn("Error writing single register (attempt #{}): {}", attempt, e.getMessage());
                // After a failure other than the last, waits 5 s and then reopens. If interrupted
                // during the wait, the reopen is skipped and false is returned.
                if (attempt < maxRetries + 1) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                        refreshConnection();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        
        // All attempts failed; reboot the dongle.
        eventEntryManagerService.raiseEvent("writeSingleRegister network failed, executing self-healing.", EventEntry.EventType.ERROR, 60);
        // Reached only when every attempt failed with a network error. The reboot is
        // cooldown-limited and the write still reports false.
        executeHardwareRebootHack();
        return false;
    }

    /**
     * Writes the whole array in one request starting at registerAddress. For example, address 10
     * with {5, 6} sets register 10 to 5 and register 11 to 6.
     */
    @Override
    public synchronized boolean writeMultipleRegisters(int registerAddress, int[] registerValues, boolean testMode, int maxRetries) {
        if (testMode) {
            eventEntryManagerService.raiseEvent("WRITE REGISTER: Test mode, not writing register", EventEntry.EventType.WARNING, 0);
            return true;
        }
        
        if (tcpMasterConnection==null || !tcpMasterConnection.isConnected()) {
            initializeModbusService();
            if (tcpMasterConnection==null || !tcpMasterConnection.isConnected()) {
                // Unlike writeSingleRegister, this returns false without logging.
                return false;
            }
        }

        Register[] registers = new Register[registerValues.length];
        for (int i = 0; i < registerValues.length; i++) {
            registers[i] = new SimpleRegister(registerValues[i]);
        }

        for (int attempt = 1; attempt <= maxRetries + 1; attempt++) {
            try {
                tcpMasterConnection.writeMultipleRegisters(1, registerAddress, registers);
                return true;
                
            } catch (ModbusSlaveException mse) {
                // Inverter rejected the register
                log.warn("Inverter rejected multiple write at {}: {} (Dongle is OK)", registerAddress, mse.getMessage());
                // Rejections are final and skip both the retries and the reboot.
                return false;
            
            } catch (Exception e) {
                // Network exception. Refreshing connection for next attempt.
                log.warn("Error writing multiple registers (attempt #{}): {}", attempt, e.getMessage());
                // Same retry pacing as the single write: a 5 s wait then a reopen, except after
                // the final attempt.
                if (attempt < maxRetries + 1) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                        refreshConnection();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        
        // All attempts failed; reboot the dongle.
        eventEntryManagerService.raiseEvent("writeMultipleRegisters network failed, executing self-healing.", EventEntry.EventType.ERROR, 60);
        // Same ending as the single write: event, cooldown-limited reboot, then false.
        executeHardwareRebootHack();
        return false;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // SELF-HEALING REBOOT (1-HOUR COOLDOWN)
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Reboots the dongle with an HTTP POST to /DHCP.htm, re-submitting the configured SSID and password.
     * Protected by a 1-hour cooldown.
     */
    private void executeHardwareRebootHack() {
        // TIME PROTECTION (1 HOUR)
        if (System.currentTimeMillis() - lastRebootTimestamp < REBOOT_COOLDOWN_MS) {
            // lastRebootTimestamp starts at 0, so the first request always gets past this check.
            log.warn("Hardware reboot hack requested, but it is currently on COOLDOWN. Skipping.");
            return;
        }

        log.warn("Initiating HTTP reboot hack for SolaX Dongle on /DHCP.htm...");
        // Set before the credential check and the POST, so a call that stops for missing
        // credentials or gets an error status still blocks further attempts for an hour.
        lastRebootTimestamp = System.currentTimeMillis(); // Start cooldown

        // Free up Modbus TCP socket
        if (tcpMasterConnection!=null) {
            // Clearing the field makes any read or write after the reboot go through lazy
            // initialization.
            tcpMasterConnection.disconnect();
            tcpMasterConnection = null;
        }

        try {
            // Connection details of the inverter
            ModbusTCPDetails details = (ModbusTCPDetails) this.inverter.getConnectionDetails();
            String ip = details.getIp();
            String wifiSsid = details.getWifiSsid();
            String wifiPassword = details.getWifiPassword();
            String adminPassword = details.getAdminPassword();

            // Both the SSID and the admin password are required for the reboot request.
            if (wifiSsid == null || adminPassword == null) {
                // Returns with the Modbus socket already closed and the cooldown already running.
                log.warn("Missing WiFi SSID or Admin Password in ModbusTCPDetails. Cannot execute self-healing reboot.");
                return;
            }

            // Build Basic Auth Header (admin:password)
            String auth = "admin:" + adminPassword;
            // Basic auth is the Base64 of "user:password"; getBytes() uses the platform default
            // charset.
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());

            // The SSID is required, but a missing WiFi password is sent as an empty field.
            if (wifiPassword == null) wifiPassword = "";
            // URL-encoding keeps characters such as & or = in the SSID or password from splitting
            // the form fields.
            String encodedSsid = URLEncoder.encode(wifiSsid, StandardCharsets.UTF_8);
            String encodedPassword = URLEncoder.encode(wifiPassword, StandardCharsets.UTF_8);

            // Construct the payload
            String payload = String.format("ssid=%s&password=%s&save=save", encodedSsid, encodedPassword);

            // A new client per call: HTTP/1.1, 5 s connect timeout. The request adds a 10 s
            // overall timeout.
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();

            // Plain HTTP form POST with basic auth and an explicit User-Agent.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("http://" + ip + "/DHCP.htm"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Basic " + encodedAuth)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("User-Agent", "Mozilla/5.0 (SunnyHome Backend)")
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();

            log.debug("Sending reboot POST to http://{}/DHCP.htm", ip);
            // Blocks the calling thread up to the timeouts. When reached from a synchronized read
            // or write, that thread still holds this instance's lock.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Check for success (200 OK or 302 Found)
            if (response.statusCode() == 200 || response.statusCode() == 302) {
                log.info("Dongle HTTP reboot command accepted cleanly. Waiting for next cron run...");
                eventEntryManagerService.raiseEvent("MODBUS: SolaX Dongle HTTP reboot hack executed gracefully.", EventEntry.EventType.WARNING, 0);
            } else {
                // Any other status is only logged, and no event is raised.
                log.error("Failed to execute reboot hack. HTTP Status: {}", response.statusCode());
            }

        } catch (IOException e) {
            // The dongle may drop the connection during reboot instead of sending a response; treated as executed.
            log.info("Dongle dropped the connection or timed out during reboot command (Expected behavior). Socket destroyed.");
            // HttpTimeoutException and connect failures are also IOExceptions, so they land here
            // and report the same event.
            eventEntryManagerService.raiseEvent("MODBUS: SolaX Dongle HTTP reboot hack executed (connection dropped by dongle).", EventEntry.EventType.WARNING, 0);
        } catch (Exception e) {
            // Covers, for example, a ClassCastException from the details or an
            // IllegalArgumentException from URI.create when the ip does not form a valid URI.
            log.error("Unexpected exception during dongle reboot hack: {}", e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // GETTERS / SETTERS
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void setInverter(final Inverter inverter) {
        // Not synchronized; call it before the first connect, read or write on this instance.
        this.inverter = inverter;
    }
}
