package cz.ralvebex.sunny.services.modbus;

import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;

import cz.ralvebex.sunny.domain.inverter.Inverter;

import java.util.ArrayList;
import java.util.List;

public interface ModbusServiceInterface {

    // Sentinel value stored for registers that were not read from the inverter.
    int UNREAD_REGISTER = -1;

    // Holding-register ranges re-read with small requests after a block read was rejected.
    // Each entry is {address, count}.
    int[][] HOLDING_FALLBACK_RANGES = {{286, 2}, {335, 10}};

    ModbusTransaction createModbusTransaction(SerialConnection serialConnection, int timeout);

    ArrayList<Integer> readAllHoldingRegisters();

    List<Integer> readAllInputRegisters();

    boolean writeSingleRegister(int address, int value, boolean testMode, int maxRetries);

    boolean writeMultipleRegisters(int address, int[] values, boolean testMode, int maxRetries);

    void setInverter(Inverter inverter);

    void initializeModbusService();

    // Closes the open connection or port, if any.
    default void closeConnection() {
    }
}
