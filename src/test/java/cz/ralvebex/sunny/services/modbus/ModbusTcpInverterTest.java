package cz.ralvebex.sunny.services.modbus;

import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import cz.ralvebex.sunny.LoopbackModbusSlave;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.collectors.collectorfactories.InverterCollectorFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.StreamSupport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/**
 * A Modbus TCP inverter added through the form, pointed at a j2mod slave on 127.0.0.1 with 400 input and 400 holding
 * registers, all 0 unless a test sets them.
 */
class ModbusTcpInverterTest extends SunnyContextTest {

    @Autowired MockMvc mockMvc;
    @Autowired InverterRepository inverterRepository;
    @Autowired InverterCollectorFactory inverterCollectorFactory;
    @Autowired InfoDataManagerService infoDataManagerService;
    @Autowired ModbusServiceFactory modbusServiceFactory;

    /**
     * Volatile, because the slave thread reads it while the test thread sets it.
     */
    private volatile boolean rejectHoldingChunkAt200;
    /**
     * Rejects only the 100-register read at offset 200, so a device refusing one holding chunk can
     * be simulated.
     */
    private final SimpleProcessImage image = new SimpleProcessImage() {
        @Override
        public Register[] getRegisterRange(int offset, int count) {
            // Only this exact range is refused; smaller reads of the same addresses still succeed.
            if (rejectHoldingChunkAt200 && offset == 200 && count == 100) {
                throw new IllegalAddressException();
            }
            return super.getRegisterRange(offset, count);
        }
    };
    private ModbusSlave slave;
    private Inverter inverter;

    @BeforeEach
    void addInverterOnALoopbackSlave() throws Exception {
        // The image belongs to each test instance, so the registers are added anew for every test.
        for (int i = 0; i < 400; i++) {
            image.addRegister(new SimpleRegister(0));
            image.addInputRegister(new SimpleInputRegister(0));
        }
        slave = LoopbackModbusSlave.start(image);
        // Added through the web form, so the controller's saving of a ModbusTCP inverter is
        // exercised too.
        mockMvc.perform(post("/inverter").param("inverterName", "Loopback modbus").param("inverterManufacturer", "Solax")
                        .param("inverterSerialNumber", "H34A10LOOP0001").param("connectionDetailsCommunicationType", "ModbusTCP")
                        .param("connectionDetailsIp", "127.0.0.1").param("connectionDetailsPort", String.valueOf(slave.getPort())))
                .andExpect(redirectedUrl("/inverterlist?success=true"));
        // Found by name, because the form post does not return the id.
        inverter = StreamSupport.stream(inverterRepository.findAll().spliterator(), false)
                .filter(saved -> "Loopback modbus".equals(saved.getInverterName())).findFirst().orElseThrow();
    }

    @AfterEach
    void deleteInverterAndStopSlave() throws Exception {
        // Deleted through the same edit endpoint the form uses. Closing the slave frees its port
        // for the next test.
        mockMvc.perform(get("/inverter/edit").param("id", inverter.getId().toString()).param("delete", "true"));
        ModbusSlaveFactory.close(slave);
    }

    @Test
    void resetBatteryControlUnlocksAndClearsThePowerControlBlock() throws Exception {
        // Non-zero values, so the reset has to be seen clearing them.
        for (int i = 124; i < 137; i++) image.getRegister(i).setValue(5);

        mockMvc.perform(get("/inverter/reset-battery-control").param("id", inverter.getId().toString()))
                .andExpect(redirectedUrl("/inverterlist?resetremotesuccess=true"));

        // 2014 in register 0, the same unlock value the cloud write sends to register 0.
        assertThat(image.getRegister(0).getValue()).isEqualTo(2014);
        // modbus_power_control at 124 and the 12 registers after it
        for (int i = 124; i < 137; i++) assertThat(image.getRegister(i).getValue()).as("register %d", i).isZero();
    }

    @Test
    void collectionDecodesTheRegistersAndCalculatesFromThem() {
        image.setInputRegister(10, new SimpleInputRegister(1500));    // panel power 1, W
        image.setInputRegister(11, new SimpleInputRegister(700));     // panel power 2, W
        // Values an earlier inverter under the same (reused) id left would hide the ones stored now.
        infoDataManagerService.findByPrefix("inverter_" + inverter.getId() + "_")
                .forEach(old -> infoDataManagerService.deleteByDataKey(old.getDataKey()));

        inverterCollectorFactory.getInverterCollector(inverter).collectData();

        // Stored as decimal text, so 1500 reads back as "1500.0".
        assertThat(infoDataManagerService.getInfoDataForInverter(inverter, "solax_solar_panels_power_1").getDataValue()).isEqualTo("1500.0");
        // Total of both panels: 1500 + 700 = 2200.
        assertThat(infoDataManagerService.getInfoDataForInverter(inverter, "solax_solar_panels_power_total").getDataValue()).isEqualTo("2200.0");
        assertThat(inverterRepository.findById(inverter.getId()).orElseThrow().getLastDataCollection()).isNotNull();
    }

    @Test
    void aRejectedHoldingChunkIsReadAgainInTheSmallFallbackRanges() {
        // 286 lies in the refused chunk 200-299, yet the fallback ranges still read it.
        image.getRegister(286).setValue(1234);
        rejectHoldingChunkAt200 = true;

        List<Integer> holding = modbusServiceFactory.getModbusService(inverter).readAllHoldingRegisters();

        // The list always has 400 entries, and positions that could not be read hold
        // UNREAD_REGISTER.
        assertThat(holding).hasSize(400);
        // 250 is not covered by any fallback range, so it stays unread.
        assertThat(holding.get(250)).isEqualTo(ModbusServiceInterface.UNREAD_REGISTER);
        assertThat(holding.get(286)).isEqualTo(1234);
    }

    @Test
    void anInterruptDuringThePauseAfterAChunkEndsTheReadAndKeepsTheFlag() {
        ModbusServiceInterface service = modbusServiceFactory.getModbusService(inverter);

        // The flag is set before the read, so the pause after the first chunk sees it.
        Thread.currentThread().interrupt();
        List<Integer> input = service.readAllInputRegisters();

        // Thread.interrupted also clears the flag, so later tests on this thread are not cut
        // short.
        assertThat(Thread.interrupted()).isTrue();
        // Only the first 100-register chunk comes back.
        assertThat(input).hasSize(100);
    }

    @Test
    void invalidatingTheCacheClosesTheCachedConnection() throws Exception {
        // A plain listener with backlog 1. No Modbus is spoken; the test only watches the
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ModbusTCPDetails details = new ModbusTCPDetails();
            details.setIp("127.0.0.1");
            details.setPort(server.getLocalPort());
            Inverter other = new Inverter();
            other.setId(999999L);
            other.setConnectionDetails(details);
            // Getting the service opens the TCP connection that the accept below picks up.
            modbusServiceFactory.getModbusService(other);
            try (Socket connection = server.accept()) {
                // A five-second timeout fails the test if the connection stays open, instead of
                // hanging.
                connection.setSoTimeout(5000);

                modbusServiceFactory.invalidateCache(other.getId());

                // -1 is end of stream, meaning the cached connection was closed from the other
                // side.
                assertThat(connection.getInputStream().read()).isEqualTo(-1);
            }
        }
    }
}
