/*
 * Talks Modbus RTU to one inverter over a serial port. The factory gives it its inverter with
 * setInverter, then initializeModbusService opens the port. Every later read and write builds a
 * fresh transaction on that one connection's transport. Reads walk the register map in blocks of
 * REGISTERS_PER_REQUEST and return plain integer lists; holding reads patch rejected blocks with
 * sentinels and then with targeted re-reads. Writes retry with a fixed delay. Read and write
 * methods are synchronized so requests on the shared port do not interleave, and setup, read and
 * write failures are reported through the event manager rather than thrown.
 */
package cz.ralvebex.sunny.services.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusRTUTransport;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusRTUDetails;
import cz.ralvebex.sunny.services.EventEntryManagerService;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each container lookup its own instance, so each inverter holds its own
 * connection and state.
 */
@Lazy
@Service
@Scope("prototype")
public class ModbusRTUService implements ModbusServiceInterface {
    private static final Logger log = LoggerFactory.getLogger(ModbusRTUService.class);
    /**
     * This is the highest start address of the input-register loop, not a count: stepping by 100,
     * it issues reads at 0, 100, … 700, which is 8 requests and 800 values for addresses 0–799.
     */
    private static final int REGISTERS_TO_READ = 700;
    /**
     * Reads start at 0, 100, 200 and 300, giving 400 holding values for addresses 0–399, and the
     * fallback ranges fall inside that span.
     */
    private static final int HOLDING_REGISTERS_LIMIT = 300;
    private static final int REGISTERS_PER_REQUEST = 100;
    /**
     * Response timeout in milliseconds, set on the transport before each transaction.
     */
    private static final int MODBUS_TIMEOUT = 1500;
    /**
     * Pause after every failed write attempt, including the last one.
     */
    private static final int RETRY_DELAY_MS = 5000;
    private static final int SLEEP_BETWEEN_READS_MS = 100;

    /**
     * Must be set through setInverter before initializeModbusService reads its connection details.
     */
    private Inverter inverter;
    /**
     * Replaced on each initialization and shared by all reads and writes, which is why those
     * methods are synchronized.
     */
    private SerialConnection serialConnection;
    private final EventEntryManagerService eventEntryManagerService;
    private ModbusRTUDetails modbusRTUDetails;

    @Autowired
    public ModbusRTUService(EventEntryManagerService eventEntryManagerService) {
        this.eventEntryManagerService = eventEntryManagerService;
    }

    // Opens the serial connection described by the inverter's connection details
    @Override
    public void initializeModbusService() {
        // Any failure, such as a null inverter or details that are not ModbusRTUDetails (a
        // ClassCastException), is logged and raised as an event, and serialConnection keeps its
        // previous value.
        try {
            modbusRTUDetails = (ModbusRTUDetails) inverter.getConnectionDetails();
            String portName = modbusRTUDetails.getDevicePath();
            int baudRate = modbusRTUDetails.getBaudRate();
            int dataBits = modbusRTUDetails.getDataBits();
            String parity = modbusRTUDetails.getParity();
            int stopBits = modbusRTUDetails.getStopBits();
            String encoding = modbusRTUDetails.getEncoding();


            log.info("Opening modbus connection on port: {} at {} baud", portName, baudRate);
            // Closing an already open port first lets this method be called again to reconnect
            // without keeping the old port open.
            if (serialConnection != null && serialConnection.isOpen()) {
                serialConnection.close();
            }
            // openConnection returns the connection even when opening failed, so a bad port shows
            // up later as failed reads and writes.
            serialConnection = openConnection(portName, baudRate, dataBits, parity, stopBits, encoding);
        } catch (Exception e) {
            log.error("Error initializing modbus service: {}", e.getMessage());
            eventEntryManagerService.raiseEvent("MODBUS: Error initializing modbus service - " + e.getMessage() ,
                    EventEntry.EventType.ERROR, 60);
        }
    }

    /**
     * Builds serial parameters straight from the arguments, with echo off, and opens the port. An
     * open failure is logged and raised as an event but not thrown, and the unopened connection is
     * still returned.
     */
    public SerialConnection openConnection(String portName, int baudRate, int dataBits, String parity, int stopBits, String encoding) {
        SerialParameters params = new SerialParameters();
        params.setPortName(portName);
        params.setBaudRate(baudRate);
        params.setDatabits(dataBits);
        params.setParity(parity);
        params.setStopbits(stopBits);
        params.setEncoding(encoding);
        params.setEcho(false);

        SerialConnection connection = new SerialConnection(params);

        try {
            connection.open();
        } catch (Exception e) {
            log.error("Error opening modbus connection: {}", e.getMessage());
            eventEntryManagerService.raiseEvent("MODBUS: Issue with modbus connection - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }
        return connection;
    }

    @Override
    public synchronized void closeConnection() {
        // Does nothing when the service was never initialized or the port is already closed, so
        // repeated calls from cache invalidation do no harm.
        if (serialConnection != null && serialConnection.isOpen()) {
            serialConnection.close();
        }
    }

    @Override
    public ModbusSerialTransaction createModbusTransaction(SerialConnection connection, int timeout) {
        // The cast assumes the connection uses RTU framing. The timeout is set on the connection's
        // shared transport, so each call resets it for every later transaction.
        ModbusRTUTransport transport = (ModbusRTUTransport) connection.getModbusTransport();
        transport.setTimeout(timeout);

        ModbusSerialTransaction transaction = new ModbusSerialTransaction();
        transaction.setTransport(transport);

        return transaction;
    }

    @Override
    public synchronized ArrayList<Integer> readAllInputRegisters() {
        ArrayList<Integer> registerValues = new ArrayList<>();

        int currentAddress = 0;
        // The bound compares start addresses. Any read failure ends the loop and returns only the
        // values gathered so far, with no sentinels, so callers can get fewer than 800 entries, or
        // none if the first block fails.
        while (currentAddress <= REGISTERS_TO_READ) {
            try {
                ModbusSerialTransaction transaction = createModbusTransaction(serialConnection, MODBUS_TIMEOUT);

                ReadInputRegistersRequest request = new ReadInputRegistersRequest(currentAddress, REGISTERS_PER_REQUEST);
                // The slave address is fixed at 1 for every request in this class.
                request.setUnitID(1);
                transaction.setRequest(request);
                transaction.execute();

                ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                // Exactly 100 values are copied per block, so for a complete read the list index
                // equals the register address.
                for (int i = 0; i < REGISTERS_PER_REQUEST; i++) {
                    registerValues.add(response.getRegisterValue(i));
                }
                currentAddress += REGISTERS_PER_REQUEST;
                Thread.sleep(SLEEP_BETWEEN_READS_MS); // Small delay between requests

            } catch (InterruptedException ie) {
                // Interrupted in the pause after a successful read: the partial list is returned
                // and the interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("Exception during readAllInputRegisters at address {}: {}", currentAddress, e.getMessage());
                eventEntryManagerService.raiseEvent("MODBUS: Error reading input registers - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
                break; // Stop reading if there's an error
            }
        }
        return registerValues;
    }

    @Override
    public synchronized ArrayList<Integer> readAllHoldingRegisters() {
        ArrayList<Integer> registerValues = new ArrayList<>();

        int currentAddress = 0;
        // Set when any block was answered with a Modbus exception; only then are the targeted
        // re-reads run after the loop.
        boolean chunkRejected = false;
        while (currentAddress <= HOLDING_REGISTERS_LIMIT) {
            try {
                ReadMultipleRegistersResponse response = readHoldingRegisters(currentAddress,
                        REGISTERS_PER_REQUEST);
                for (int i = 0; i < REGISTERS_PER_REQUEST; i++) {
                    registerValues.add(response.getRegisterValue(i));
                }
                currentAddress += REGISTERS_PER_REQUEST;
                Thread.sleep(SLEEP_BETWEEN_READS_MS); // Small delay between requests
            } catch (InterruptedException ie) {
                // Interrupted in the pause after a successful read: the partial list is returned
                // and the interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
                break;
            } catch (ModbusSlaveException mse) {
                // The inverter rejected this chunk: keep it as unread sentinels and
                // continue with the rest of the holding-register map.
                log.warn("Inverter rejected holding read at {}: {}. Marking the chunk unread.", currentAddress, mse.getMessage());
                // The padding keeps list index equal to register address. For example, a rejected
                // block at 200 fills indices 200–299 with -1, so the next block still lands at
                // 300–399.
                registerValues.addAll(Collections.nCopies(REGISTERS_PER_REQUEST, UNREAD_REGISTER));
                currentAddress += REGISTERS_PER_REQUEST;
                chunkRejected = true;
            } catch (Exception e) {
                log.error("Exception during readAllHoldingRegisters at address {}: {}", currentAddress, e.getMessage());
                eventEntryManagerService.raiseEvent("MODBUS: Error reading holding registers - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
                break; // Stop reading if there's an error
            }
        }
        // This also runs when a later block broke the loop; the size check in the fallback then
        // skips ranges past the shortened list.
        if (chunkRejected) {
            readHoldingFallbackRanges(registerValues);
        }
        return registerValues;
    }

    /**
     * Shared by the block loop and the fallback. It throws ModbusException, including its subclass
     * ModbusSlaveException when the device answers with an exception response, and the block loop
     * handles the two differently.
     */
    private ReadMultipleRegistersResponse readHoldingRegisters(int address, int count)
            throws ModbusException {
        ModbusSerialTransaction transaction = createModbusTransaction(serialConnection, MODBUS_TIMEOUT);
        ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(address, count);
        request.setUnitID(1);
        transaction.setRequest(request);
        transaction.execute();
        return (ReadMultipleRegistersResponse) transaction.getResponse();
    }

    // Best-effort recovery for rejected chunks: re-read the known holding ranges with small
    // requests, filling in those still marked as unread.
    private void readHoldingFallbackRanges(ArrayList<Integer> registerValues) {
        // Example: after the block at 200 was rejected, index 286 holds -1, so {286, 2} is re-read
        // into indices 286–287. If the block at 300 was read, index 335 holds a real value and
        // {335, 10} is skipped.
        for (int[] range : HOLDING_FALLBACK_RANGES) {
            int start = range[0];
            int count = range[1];
            // Only the first register of a range is checked for the sentinel. The start + count
            // bound keeps set inside the list.
            if (start + count > registerValues.size()
                    || registerValues.get(start) != UNREAD_REGISTER) {
                continue; // already covered by the block read (or beyond the returned values)
            }
            try {
                ReadMultipleRegistersResponse response = readHoldingRegisters(start, count);
                for (int i = 0; i < count; i++) {
                    registerValues.set(start + i, response.getRegisterValue(i));
                }
            } catch (Exception e) {
                // A failed small read leaves that range at -1 and raises no event.
                log.warn("Small holding read at {} ({} registers) failed: {}", start, count, e.getMessage());
            }
        }
    }

    @Override
    public synchronized boolean writeSingleRegister(int registerAddress, int registerValue, boolean testMode, int maxRetries) {
        // Test mode reports success without touching the port, so callers go on as if the write
        // happened.
        if (testMode) {
            eventEntryManagerService.raiseEvent("WRITE REGISTER: Test mode, not writing register", EventEntry.EventType.WARNING, 60);
            return true;
        }

        try {
            ModbusSerialTransaction transaction = createModbusTransaction(serialConnection, MODBUS_TIMEOUT);
            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(registerAddress, new SimpleRegister(registerValue));
            request.setUnitID(1);
            request.setHeadless();

            transaction.setRequest(request);
            // Errors other than ModbusException, and an interrupt during the retry pause, reach
            // the catch below and return false.
            return executeWithRetry(transaction, maxRetries, "single register");
        } catch (Exception e) {
            log.error("Exception in writeSingleRegister: {}", e.getMessage());
            eventEntryManagerService.raiseEvent("WRITE REGISTER: Exception while writing register: " + e.getMessage(), EventEntry.EventType.WARNING, 60);
            return false;
        }
    }

    @Override
    public synchronized boolean writeMultipleRegisters(int registerAddress, int[] registerValues, boolean testMode, int maxRetries) {
        if (testMode) {
            eventEntryManagerService.raiseEvent("WRITE REGISTER: Test mode, not writing register", EventEntry.EventType.WARNING, 60);
            return true;
        }

        try {
            ModbusSerialTransaction transaction = createModbusTransaction(serialConnection, MODBUS_TIMEOUT);
            Register[] registers = new Register[registerValues.length];
            for (int i = 0; i < registerValues.length; i++) {
                registers[i] = new SimpleRegister(registerValues[i]);
            }

            // Values go to consecutive addresses starting at registerAddress, in array order.
            WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(registerAddress, registers);
            request.setUnitID(1);
            request.setHeadless();

            transaction.setRequest(request);
            return executeWithRetry(transaction, maxRetries, "multiple registers");
        } catch (Exception e) {
            log.error("Exception in writeMultipleRegisters: {}", e.getMessage());
            eventEntryManagerService.raiseEvent("WRITE REGISTER: Exception while writing registers: " + e.getMessage(), EventEntry.EventType.WARNING, 60);
            return false;
        }
    }

    /**
     * Makes maxRetries + 1 attempts on the same transaction and sleeps RETRY_DELAY_MS after each
     * ModbusException, including the last. For example, maxRetries 2 gives up to 3 attempts and 15
     * s of waiting before returning false. A negative maxRetries sends nothing and returns false.
     * Other exceptions, and the InterruptedException from the pause, propagate to the caller.
     */
    private boolean executeWithRetry(ModbusSerialTransaction transaction, int maxRetries, String operation) throws InterruptedException {
        int retries = 0;
        while (retries <= maxRetries) {
            try {
                transaction.execute();
                // A success event is raised for every write and carries the number of attempts.
                eventEntryManagerService.raiseEvent("RTU MODBUS WRITE: " + operation + " write succeeded after " + (retries + 1) + " attempt(s).", EventEntry.EventType.SUCCESS, 60);
                return true;
            } catch (ModbusException e) {
                log.error("Error during write {}: {}. Attempt {}/{}", operation, e.getMessage(), retries + 1, maxRetries + 1);
                eventEntryManagerService.raiseEvent("MODBUS: Error when writing " + operation + " - " + e.getMessage() + ". Retrying...", EventEntry.EventType.ERROR, 60);
                Thread.sleep(RETRY_DELAY_MS);
                retries++;
            }
        }
        eventEntryManagerService.raiseEvent("RTU MODBUS WRITE: " + operation + " write failed after " + (maxRetries + 1) + " attempts.", EventEntry.EventType.ERROR, 60);
        return false;
    }

    @Override
    public void setInverter(final Inverter inverter) {
        // Only stores the reference; it takes effect at the next initializeModbusService.
        this.inverter = inverter;
    }
}
