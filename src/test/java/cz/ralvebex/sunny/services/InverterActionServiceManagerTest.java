package cz.ralvebex.sunny.services;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import cz.ralvebex.sunny.LoopbackModbusSlave;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.InverterAction;
import cz.ralvebex.sunny.domain.inverter.ConnectionDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.DeviceSettingRepository;
import cz.ralvebex.sunny.repositories.InverterActionRepository;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Each action writes 7 to register 20 and has 3 as its original value, so the register value shows
 * which write happened last.
 */
class InverterActionServiceManagerTest extends SunnyContextTest {

    @Autowired InverterActionServiceManager manager;
    @Autowired InverterActionRepository inverterActionRepository;
    @Autowired DeviceSettingRepository deviceSettingRepository;
    @Autowired InverterRepository inverterRepository;
    @Autowired ModbusServiceFactory modbusServiceFactory;
    @Autowired SunnyConfigurationService sunnyConfigurationService;
    @Autowired InfoDataManagerService infoDataManagerService;

    @Test
    void writesTheRegisterWhileTheConditionHoldsAndRestoresItAfter() throws Exception {
        // Address 20 exists among the 50 registers, and all start at 0, so a zero there means
        // nothing was written.
        SimpleProcessImage image = fiftyZeroRegisters();
        ModbusSlave slave = LoopbackModbusSlave.start(image);
        // The automation setting is saved here and put back in the finally block.
        String automation = sunnyConfigurationService.getSetting("automation");
        Inverter inverter = inverter("Action modbus", "H34A10ACTION01", modbus(slave));
        DeviceSetting setting = new DeviceSetting();
        InverterAction action = action("Register boost", new HashSet<>(Set.of(inverter)));
        try {
            // Automation is switched on only in the tests that go through automateInverterActions.
            sunnyConfigurationService.saveSetting("automation", "TRUE");
            saveAllDaySetting(setting, "action window");
            action.setDeviceSettings(new HashSet<>(Set.of(setting)));
            inverterActionRepository.save(action);

            // The automate pass queues the write, and ProcessQueue performs it; the register is
            // checked only after both.
            manager.automateInverterActions();
            manager.ProcessQueue();
            assertThat(image.getRegister(20).getValue()).isEqualTo(7);

            // Deactivating the only setting makes the action's condition fail.
            setting.setActive(false);
            deviceSettingRepository.save(setting);
            manager.automateInverterActions();
            // No ProcessQueue runs here, so the original value 3 is written during the automate
            // pass itself.
            assertThat(image.getRegister(20).getValue()).isEqualTo(3);
            // After the restore, the stored action is disabled.
            assertThat(inverterActionRepository.findById(action.getId()).orElseThrow().isEnabled()).isFalse();
        } finally {
            if (action.getId() != null) inverterActionRepository.deleteById(action.getId());
            if (setting.getId() != null) deviceSettingRepository.deleteById(setting.getId());
            removeInverters(inverter);
            sunnyConfigurationService.saveSetting("automation", automation);
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void aDisabledActionWithAMinimumActiveTimeIsStillExecuted() throws Exception {
        SimpleProcessImage image = fiftyZeroRegisters();
        ModbusSlave slave = LoopbackModbusSlave.start(image);
        String automation = sunnyConfigurationService.getSetting("automation");
        Inverter inverter = inverter("Min time modbus", "H34A10ACTION02", modbus(slave));
        DeviceSetting setting = new DeviceSetting();
        // A LinkedHashSet keeps the inverters in the order given.
        InverterAction action = action("Min time boost", new LinkedHashSet<>(List.of(inverter)));
        try {
            sunnyConfigurationService.saveSetting("automation", "TRUE");
            saveAllDaySetting(setting, "min time window");
            action.setDeviceSettings(new HashSet<>(Set.of(setting)));
            // The action is never set enabled, and with a minimum active time of 5 the write of 7
            // must still happen.
            action.setMinActiveTime(5);
            inverterActionRepository.save(action);

            manager.automateInverterActions();
            manager.ProcessQueue();
            assertThat(image.getRegister(20).getValue()).isEqualTo(7);
        } finally {
            if (action.getId() != null) inverterActionRepository.deleteById(action.getId());
            if (setting.getId() != null) deviceSettingRepository.deleteById(setting.getId());
            removeInverters(inverter);
            sunnyConfigurationService.saveSetting("automation", automation);
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void anActionIsWrittenToNoInverterUnlessEveryInverterPassesItsChecks() throws Exception {
        SimpleProcessImage image = fiftyZeroRegisters();
        ModbusSlave slave = LoopbackModbusSlave.start(image);
        Inverter first = inverter("First modbus", "H34A10ACTION03", modbus(slave));
        Inverter limited = inverter("Limited modbus", "H34A10ACTION04", modbus(slave));
        LocalAPIDetails dongle = new LocalAPIDetails();
        // The dongle-only inverter has local API details and no Modbus details.
        dongle.setIp("127.0.0.1:9");
        Inverter noModbus = inverter("Dongle only", "H34A10ACTION05", dongle);
        // The second inverter has used up today's 50 actions.
        infoDataManagerService.save(new InfoData("inverteraction_count_reset_date_" + limited.getId(), LocalDate.now().toString(), "", 60 * 1000), false);
        infoDataManagerService.save(new InfoData("inverteraction_count_today_" + limited.getId(), "50", "", 60 * 10), false);
        // In both actions the passing inverter comes first, so any write to it before the failing
        // inverter is checked would show in register 20.
        InverterAction overLimit = action("Over the limit", new LinkedHashSet<>(List.of(first, limited)));
        InverterAction withoutModbus = action("Without modbus", new LinkedHashSet<>(List.of(first, noModbus)));
        try {
            for (InverterAction action : List.of(overLimit, withoutModbus)) {
                inverterActionRepository.save(action);
                // The action is executed directly, without settings or the automation switch.
                manager.executeInverterAction(action);
                manager.ProcessQueue();
                // All Modbus inverters here share one slave, so register 20 stays zero only if no
                // inverter was written.
                assertThat(image.getRegister(20).getValue()).isZero();
                // The in-memory action object itself must end up disabled.
                assertThat(action.isEnabled()).isFalse();
            }
        } finally {
            for (InverterAction action : List.of(overLimit, withoutModbus)) {
                if (action.getId() != null) inverterActionRepository.deleteById(action.getId());
            }
            removeInverters(first, limited, noModbus);
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void restoringSkipsAnInverterWithoutModbusAndDisablesTheAction() {
        LocalAPIDetails dongle = new LocalAPIDetails();
        dongle.setIp("127.0.0.1:9");
        Inverter noModbus = inverter("Dongle restore", "H34A10ACTION06", dongle);
        InverterAction action = action("Restore without modbus", new LinkedHashSet<>(List.of(noModbus)));
        try {
            // The action starts enabled, so a false result shows the restore disabled it.
            action.setEnabled(true);
            inverterActionRepository.save(action);

            manager.setOriginalValue(action);
            assertThat(inverterActionRepository.findById(action.getId()).orElseThrow().isEnabled()).isFalse();
        } finally {
            if (action.getId() != null) inverterActionRepository.deleteById(action.getId());
            removeInverters(noModbus);
        }
    }

    private static SimpleProcessImage fiftyZeroRegisters() {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < 50; i++) image.addRegister(new SimpleRegister(0));
        return image;
    }

    private void saveAllDaySetting(DeviceSetting setting, String name) {
        setting.setDeviceSettingName(name);
        setting.setActive(true);
        setting.setTimeWindowFrom(LocalTime.MIN);
        setting.setTimeWindowTo(LocalTime.of(23, 59));
        setting.setTriggers(new HashSet<>());
        deviceSettingRepository.save(setting);
    }

    private static ModbusTCPDetails modbus(ModbusSlave slave) {
        ModbusTCPDetails details = new ModbusTCPDetails();
        details.setIp("127.0.0.1");
        details.setPort(slave.getPort());
        return details;
    }

    private Inverter inverter(String name, String serial, ConnectionDetails details) {
        Inverter inverter = new Inverter();
        inverter.setInverterName(name);
        inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
        inverter.setInverterSerialNumber(serial);
        inverter.setActive(true);
        inverter.setConnectionDetails(details);
        // The saved entity is returned so its id is set for the per-inverter count keys and for
        // cleanup.
        return inverterRepository.save(inverter);
    }

    private static InverterAction action(String name, Set<Inverter> inverters) {
        InverterAction action = new InverterAction();
        action.setInverteractionName(name);
        action.setInvertersApplied(inverters);
        action.setDeviceSettings(new HashSet<>());
        action.setRegisterAddress(20);
        action.setRegisterValue(7);
        action.setOriginalValue(3);
        // With the original value 3 and shouldSetOriginalValue true, a restore writes 3 to
        // register 20.
        action.setShouldSetOriginalValue(true);
        action.setTestMode(false);
        action.setWriteMode(InverterAction.WriteMode.SINGLE);
        return action;
    }

    private void removeInverters(Inverter... inverters) {
        for (Inverter inverter : inverters) {
            if (inverter.getId() != null) {
                // The cached Modbus service for the id is dropped together with the row.
                modbusServiceFactory.invalidateCache(inverter.getId());
                inverterRepository.deleteById(inverter.getId());
            }
        }
    }
}
