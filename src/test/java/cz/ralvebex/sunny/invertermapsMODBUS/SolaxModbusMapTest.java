package cz.ralvebex.sunny.invertermapsMODBUS;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfigurationFactory;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxModbus;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import cz.ralvebex.sunny.services.modbus.ModbusServiceInterface;

import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Decodes an X3 Hybrid G4 register block through the collector and the maps of
 * config/sunny_modbus_solax.properties as the application binds them.
 */
class SolaxModbusMapTest extends SunnyContextTest {

    @Autowired
    InverterMappingConfigurationFactory inverterMappingConfigurationFactory;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void registerBlockDecodesToScaledValues() {
        // Each block holds 400 registers set to zero, so every register not set below decodes to
        // 0.
        ArrayList<Integer> input = new ArrayList<>(Collections.nCopies(400, 0));
        input.set(9, 2);                      // run mode
        // -123 & 0xFFFF is 65413, the raw 16-bit word. Read as int16 and scaled by 0.1, it gives
        // -12.3.
        input.set(21, -123 & 0xFFFF);         // battery current, int16, 0.1 A
        input.set(22, -5000 & 0xFFFF);        // battery power, int16
        // -1500 as int32 is 0xFFFFFA24: the low word 0xFA24 (64036) goes here and the high word
        // 0xFFFF goes next.
        input.set(70, -1500 & 0xFFFF);        // exported power, int32, low word first
        input.set(71, 0xFFFF);
        // 18 * 65536 + 54919 = 1234567. Scaled by 0.01, that gives 12345.67 kWh.
        input.set(72, 54919);                 // total feed-in 1234567 * 0.01 kWh, uint32
        input.set(73, 18);
        input.set(106, 2301);                 // phase 1 voltage, 0.1 V
        ArrayList<Integer> holding = new ArrayList<>(Collections.nCopies(400, 0));
        String serial = "H34A10I1234567";
        // Two characters go into each register, high byte first, so the 14-character serial fills
        // registers 0 to 6. For example, register 0 is 'H' << 8 | '3'.
        for (int i = 0; i < 7; i++) {
            holding.set(i, (serial.charAt(2 * i) << 8) | serial.charAt(2 * i + 1));
        }
        // The two registers are read back as major and minor, giving "1.45".
        holding.set(131, 1);                  // ARM firmware 1.45
        holding.set(132, 45);
        // The high byte holds the minute and the low byte the hour: 7702 decodes to hour 22,
        // minute 30.
        holding.set(155, (30 << 8) | 22);     // charge period 1 starts 22:30
        holding.set(182, 3000);               // export limit

        Inverter inverter = new Inverter();
        inverter.setInverterSerialNumber(serial);
        inverter.setConnectionDetails(new ModbusTCPDetails());
        InverterRepository inverterRepository = mock(InverterRepository.class);
        // The count is stubbed to one so the keys come out without the per-inverter prefix used
        // when there is more than one inverter.
        when(inverterRepository.count()).thenReturn(1L);
        DataCollectorInverterSolaxModbus collector = new DataCollectorInverterSolaxModbus(sunnyConfigurationService,
                mock(InfoDataManagerService.class), inverterMappingConfigurationFactory,
                new BlockModbusServiceFactory(input, holding), inverterRepository);
        collector.setInverter(inverter);

        HashMap<String, Map.Entry<String, String>> data = collector.collectData();

        assertEquals("2.0", data.get("solax_inverter_runmode").getKey());
        assertEquals(-12.3f, Float.parseFloat(data.get("solax_battery_current").getKey()), 0.001f);
        assertEquals("-5000.0", data.get("solax_battery_power").getKey());
        assertEquals("-1500.0", data.get("solax_exported_power").getKey());
        assertEquals(12345.67f, Float.parseFloat(data.get("solax_total_feedin_energy").getKey()), 0.01f);
        assertEquals("kWh", data.get("solax_total_feedin_energy").getValue());
        assertEquals(230.1f, Float.parseFloat(data.get("solax_network_voltage_phase_1").getKey()), 0.001f);
        assertEquals(serial, data.get("solax_inverter_serial_number").getKey());
        assertEquals("1.45", data.get("solax_inverter_arm_version").getKey());
        assertEquals("22.0", data.get("charge_period1_start_hour").getKey());
        assertEquals("30.0", data.get("charge_period1_start_minute").getKey());
        assertEquals("3000.0", data.get("solax_export_control_user_limit").getKey());
    }

    /** Serves one fixed register block in place of a connection. */
    static class BlockModbusServiceFactory extends ModbusServiceFactory {
        private final ModbusServiceInterface service;

        BlockModbusServiceFactory(ArrayList<Integer> input, ArrayList<Integer> holding) {
            super(null);
            service = new ModbusServiceInterface() {
                public ModbusTransaction createModbusTransaction(SerialConnection serialConnection, int timeout) { return null; }
                public ArrayList<Integer> readAllHoldingRegisters() { return holding; }
                public List<Integer> readAllInputRegisters() { return input; }
                // Writes report failure; this test only reads.
                public boolean writeSingleRegister(int address, int value, boolean testMode, int maxRetries) { return false; }
                public boolean writeMultipleRegisters(int address, int[] values, boolean testMode, int maxRetries) { return false; }
                public void setInverter(Inverter inverter) { }
                public void initializeModbusService() { }
            };
        }

        @Override
        public ModbusServiceInterface getModbusService(Inverter inverter) {
            return service;
        }
    }
}
